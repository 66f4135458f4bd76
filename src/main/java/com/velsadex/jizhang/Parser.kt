/*
 * Turns free text into expenses: parse cuts the text at each number and uses the words before it
 * as that expense's note, and classify picks the note's category from keyword lists, then food
 * fallbacks, else other.
 */
package com.velsadex.jizhang

import java.util.Locale

object Parser {
    /**
     * Iteration follows this listed order and the first category with a matching word wins, so
     * earlier lists take precedence.
     * A word inside a longer matching word (面 in 面膜) doesn't count.
     */
    private val keywords: Map<Category, List<String>> = mapOf(
        Category.food to listOf("吃", "喝", "餐", "饭", "粉", "面", "粥", "汤", "饼", "糕", "茶", "咖啡", "奶茶", "螺蛳粉", "麻辣烫", "米线", "拉面", "饺子", "馄饨", "包子", "汉堡", "披萨", "寿司", "炸鸡", "薯条", "外卖", "早餐", "午餐", "晚餐", "夜宵", "零食", "水果", "甜品", "冰淇淋", "豆浆", "便当", "快餐"),
        Category.transport to listOf("打车", "地铁", "公交", "高铁", "火车", "机票", "飞机", "加油", "停车", "共享单车", "滴滴", "出租", "车费", "过路费", "船票"),
        Category.home to listOf("房租", "物业", "水电", "燃气", "宽带", "家居", "家具", "装修", "保洁", "住宿", "酒店"),
        Category.shopping to listOf("买", "购物", "淘宝", "京东", "拼多多", "衣服", "鞋", "包", "面膜", "口红", "护肤", "化妆品", "洗发水", "日用品", "超市", "快递"),
        Category.health to listOf("医院", "看病", "药", "体检", "挂号", "牙", "眼科", "口罩", "保健品"),
        Category.fun_ to listOf("电影", "游戏", "唱歌", "KTV", "演出", "门票", "旅游", "健身", "会员", "订阅", "视频会员"),
        Category.learning to listOf("书", "课程", "培训", "学费", "考试", "文具", "网课", "订阅课"),
        Category.bills to listOf("话费", "流量", "电费", "水费", "燃气费", "缴费", "保险", "税", "还款", "信用卡"),
        Category.lending to listOf("借给", "借出", "借了", "借款", "垫付", "代付", "还钱", "借"),
    )
    /**
     * Dish endings, checked only when no keyword matched: 羊肉串 ends in 串, so it is food.
     */
    private val foodSuffix = listOf("粉", "面", "饭", "粥", "汤", "饼", "糕", "茶", "饺", "馄饨", "串", "堡")

    /**
     * Example: 早餐12，打车25.5 gives 12 (早餐, food) and 25.5 (打车, transport); text after the last
     * number is dropped, and text with no digits gives an empty list.
     */
    fun parse(text: String): List<Expense> {
        // Decimals stay whole, so 25.5 is one amount rather than 25 and 5.
        val matches = Regex("(\\d+(?:\\.\\d+)?)").findAll(text).toList()
        if (matches.isEmpty()) return emptyList()
        var cursor = 0
        val out = mutableListOf<Expense>()
        for (m in matches) {
            val amount = m.value.toDoubleOrNull() ?: continue
            // The note is the text between the previous amount and this one
            var note = text.substring(cursor, m.range.first).trim()
                .trim('，', ',', '。', '.', '、', '；', ';', '：', ':', ' ', '\n')
            // Moving past the number keeps the next note from reaching back into earlier words.
            cursor = m.range.last + 1
            // Long notes keep the 12 characters nearest the amount.
            if (note.length > 12) note = note.takeLast(12)
            val cat = classify(note)
            // An empty note, as for a bare 30, is classified other and shows that category's
            // title.
            out += Expense(amount = amount, note = note.ifEmpty { cat.title }, category = cat)
        }
        return out
    }

    fun classify(note: String): Category {
        val n = note.lowercase(Locale.getDefault())
        if (n.isBlank()) return Category.other
        val hits = keywords.flatMap { (cat, words) -> words.filter { n.contains(it, ignoreCase = true) }.map { it to cat } }
        // Drops any hit contained in another, different hit: 面膜 hits 面 (food) and 面膜 (shopping),
        // so 面 is dropped and shopping wins.
        hits.firstOrNull { (w, _) -> hits.none { it.first != w && it.first.contains(w, ignoreCase = true) } }?.let { return it.second }
        if (n.contains("吃") || n.contains("喝")) return Category.food
        if (foodSuffix.any { n.endsWith(it) }) return Category.food
        return Category.other
    }
}
