package com.velsadex.jizhang

/**
 * Gives every item a null content type, whatever its type.
 */
internal object NoContentType : (Any) -> Any? {
    override fun invoke(expense: Any): Nothing? = null
}
