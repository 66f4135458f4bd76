/*
 * Draws the expense at an index as an entry card, reading the style state at draw time.
 */
package com.velsadex.jizhang

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExpenseListItem(
    private val items: List<Expense>,
    private val palette: Palette,
    private val style: MutableState<Int>,
    private val store: Store,
    private val expenses: MutableState<List<Expense>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        EntryCard(
            item,
            style.value,
            palette,
            ExpenseDeleteAction(store, item, expenses)
        )
    }
}
