/*
 * Parser.parse, Parser.classify and money: the rules that turn spoken text into expenses.
 */
package com.velsadex.jizhang

import org.junit.Assert.assertEquals
import org.junit.Test

class ParserTest {
    /**
     * Compares only amount, note and category, leaving out id and createdAt.
     */
    private fun parsed(text: String) = Parser.parse(text).map { Triple(it.amount, it.note, it.category) }

    @Test
    fun numbersSplitTheTextIntoExpenses() {
        // Each number closes an expense whose note is the text before it. "，" and a trailing "元"
        // drop out, and 18.5 keeps its fraction.
        assertEquals(listOf(Triple(25.0, "午饭", Category.food), Triple(18.5, "打车", Category.transport)), parsed("午饭25，打车18.5元"))
        assertEquals(emptyList<Any>(), parsed("今天没花钱"))
    }

    @Test
    fun notesAreTrimmedCutAndNeverEmpty() {
        // A long note keeps only its last 12 characters: the 16-character lead-in loses "今天在公".
        assertEquals(listOf(Triple(3.0, "司楼下的便利店买了一瓶水", Category.shopping)), parsed("今天在公司楼下的便利店买了一瓶水3"))
        // With no words before an amount, the note falls back to the category name 其他.
        assertEquals(listOf(Triple(25.0, "其他", Category.other), Triple(8.0, "其他", Category.other)), parsed(" 25，8"))
    }

    @Test
    fun keywordListsInOrderThenFoodSuffixes() {
        assertEquals(Category.food, Parser.classify("买咖啡"))
        assertEquals(Category.lending, Parser.classify("借给小王"))
        assertEquals(Category.shopping, Parser.classify("面膜"))
        assertEquals(Category.bills, Parser.classify("燃气费"))
        // 牛肉串 matches no keyword, but its ending marks it as food.
        assertEquals(Category.food, Parser.classify("牛肉串"))
        assertEquals(Category.other, Parser.classify("随便"))
    }

    @Test
    fun wholeAmountsPrintWithoutDecimals() {
        assertEquals("12", money(12.0))
        // An amount that is not whole keeps two decimals, so 12.5 prints as "12.50".
        assertEquals("12.50", money(12.5))
    }
}
