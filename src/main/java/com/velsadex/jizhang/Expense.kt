/*
 * One spending record; id and createdAt default to a random UUID and the current epoch millis.
 */
package com.velsadex.jizhang

import java.util.UUID

data class Expense(
    val id: String = UUID.randomUUID().toString(),
    val amount: Double,
    val note: String,
    val category: Category,
    val createdAt: Long = System.currentTimeMillis()
)
