/*
 * These are the reader's page colour schemes with fixed stored ids 0 to 6; of returns null for any
 * other id.
 */
package com.sylanix.apps.en.india.history

enum class PageLayout(val value: Int) {
    Day(0), Night(1), Sepia(2), DarkGrey(3), LiteGrey(4), Green(5), ClassicPaper(6);

    companion object {
        fun of(value: Int): PageLayout? = values().firstOrNull { it.value == value }
    }
}
