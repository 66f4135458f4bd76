/*
 * Maps a list index to the key of the expense there.
 */
package com.velsadex.jizhang

internal class ExpenseKeyAt(
    private val key: (Expense) -> Any,
    private val items: List<Expense>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
