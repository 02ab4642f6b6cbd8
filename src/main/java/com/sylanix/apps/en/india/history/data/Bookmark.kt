/*
 * Parses the two record formats kept in preferences into one type, and copies a position into the
 * extras the reader reads. Shelf records have eight "~"-separated fields. Bookmark records
 * interleave titles with the ids and end with an excerpt. setValuesToIntent writes every field
 * except the titles and excerpt, so both kinds open the reader the same way.
 */
package com.sylanix.apps.en.india.history.data

import android.content.Intent

/**
 * A reading position with its page settings: a record of "StoreShelfBooks" or of "PrefBookmarks"
 * (BookReaderActivity.savePagePreferences and bookmarkPage write them). Only bookmarks carry the
 * titles and the page's first words.
 */
class Bookmark(
    val bookId: Int, val sectionId: Int, val chapterId: Int, val pageId: Int, val backgroundId: Int,
    val fontSize: Int, val fontFace: Int, val orientation: Boolean,
    val sectionTitle: String = "", val chapterTitle: String = "", val excerpt: String = ""
) {
    fun setValuesToIntent(intent: Intent) {
        intent.putExtra("BookId", bookId)
        intent.putExtra("SectionId", sectionId)
        intent.putExtra("ChapterId", chapterId)
        intent.putExtra("PageId", pageId)
        intent.putExtra("BackgroundId", backgroundId)
        intent.putExtra("FontSize", fontSize)
        intent.putExtra("FontFace", fontFace)
        intent.putExtra("ScreenOrientation", orientation)
    }

    companion object {
        /** bookId~section~chapter~page~background~fontSize~fontFace~orientation */
        fun fromShelfRecord(record: String): Bookmark {
            val f = record.split("~")
            // Fields past the eighth are ignored. Fewer fields throw IndexOutOfBoundsException,
            // and a non-numeric field throws NumberFormatException. toBoolean is true only for
            // "true", ignoring case.
            return Bookmark(f[0].toInt(), f[1].toInt(), f[2].toInt(), f[3].toInt(), f[4].toInt(), f[5].toInt(), f[6].toInt(), f[7].toBoolean())
        }

        /** bookId~sectionId~section title~chapterId~chapter title~pageId~background~fontSize~fontFace~orientation~excerpt */
        fun fromBookmarkRecord(record: String): Bookmark {
            // limit = 11 keeps any "~" inside the excerpt in the last field, so "…~0~false~A~B"
            // gives the excerpt "A~B". A "~" in a title would shift every later field.
            val f = record.split("~", limit = 11)
            return Bookmark(f[0].toInt(), f[1].toInt(), f[3].toInt(), f[5].toInt(), f[6].toInt(), f[7].toInt(), f[8].toInt(), f[9].toBoolean(), f[2], f[4], f[10])
        }
    }
}
