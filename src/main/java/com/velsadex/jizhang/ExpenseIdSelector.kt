/*
 * Selects an expense's id; one shared instance serves all callers.
 */
package com.velsadex.jizhang

internal object ExpenseIdSelector : (Expense) -> Any {
    override fun invoke(expense: Expense): Any = expense.id
}
