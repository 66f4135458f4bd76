/*
 * Keeps the expense list in memory and saves it to a private SharedPreferences file as one JSON
 * array string under "expenses". The constructor loads the list once. add and remove replace the
 * whole list and then rewrite the full array, so every change serializes all entries. Skin and
 * card style are not held in memory: their accessors read and write preferences on each call.
 */
package com.velsadex.jizhang

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地存储（SharedPreferences 以 JSON 持久化）。
 */
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("jigezhang", Context.MODE_PRIVATE)
    var expenses: List<Expense> = emptyList()
        private set

    init { load() }

    private fun load() {
        // With nothing saved, the list stays empty.
        val raw = prefs.getString("expenses", null) ?: return
        // Any parse failure is swallowed, so the list keeps its earlier value, which is empty at
        // startup.
        runCatching {
            val arr = JSONArray(raw)
            expenses = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Expense(
                    id = o.optString("id"),
                    amount = o.optDouble("amount"),
                    note = o.optString("note"),
                    category = Category.byKey(o.optString("category")),
                    createdAt = o.optLong("createdAt")
                )
            }
        }
    }

    fun add(items: List<Expense>) {
        expenses = expenses + items
        persist()
    }

    fun remove(item: Expense) {
        // Entries are matched by id, so every entry that shares that id is dropped.
        expenses = expenses.filterNot { it.id == item.id }
        persist()
    }

    private fun persist() {
        val arr = JSONArray()
        expenses.forEach { e ->
            arr.put(JSONObject().apply {
                put("id", e.id)
                put("amount", e.amount)
                put("note", e.note)
                put("category", e.category.key)
                put("createdAt", e.createdAt)
            })
        }
        // apply() writes in the background, and the in-memory list is already updated by this
        // point.
        prefs.edit().putString("expenses", arr.toString()).apply()
    }

    /** 换肤：皮肤 id（默认绿色） */
    var skin: Skin
        get() =
            skins.firstOrNull { it.id == prefs.getString("skin", "green") } ?: skins[3]
        set(v) { prefs.edit().putString("skin", v.id).apply() }

    /** 卡片样式（默认 2） */
    var cardStyle: Int
        get() = prefs.getInt("cardStyle", 2)
        set(v) { prefs.edit().putInt("cardStyle", v).apply() }
}
