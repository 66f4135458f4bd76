/*
 * Turns an index into the content type of the expense there; out-of-range indexes throw.
 */
package com.velsadex.jizhang

internal class ExpenseContentTypeAt(
    private val contentType: (Expense) -> Any?,
    private val items: List<Expense>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
