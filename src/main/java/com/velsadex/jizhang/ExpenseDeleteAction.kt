/*
 * Deletes one expense from the store, then sets the shared state to the store's current list.
 */
package com.velsadex.jizhang

import androidx.compose.runtime.MutableState

internal class ExpenseDeleteAction(
    private val store: Store,
    private val expense: Expense,
    private val expenses: MutableState<List<Expense>>
) : () -> Unit {
    override fun invoke() {
        store.remove(expense)
        expenses.value = store.expenses
    }
}
