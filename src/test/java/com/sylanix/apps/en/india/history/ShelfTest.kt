/*
 * Covers the saved reading places: the last-read page, the shelf entry under StoreShelfBooks and
 * the bookmarks. opened() turns the next started intent into a list of the reader class plus the
 * extras named in keys. place() builds the expected list in the same order, so one equality check
 * covers the whole position and its settings.
 */
package com.sylanix.apps.en.india.history

import android.content.Intent
import android.view.View
import android.widget.ListView
import org.junit.Assert.*
import org.junit.Test

class ShelfTest : AppTest() {
    private val prefs get() = app.getSharedPreferences("sylanix.reader.pref", 0)
    private val keys = listOf("BookId", "SectionId", "ChapterId", "PageId", "FontSize", "FontFace", "BackgroundId", "ScreenOrientation")

    /** The reader started next, and the place and settings it was given. */
    private fun opened(started: Intent? = nextStarted()): List<Any?> = started!!.let { i ->
        listOf(i.component!!.className) + keys.map { i.extras?.get(it) }
    }

    private fun place(vararg v: Any) = listOf(BookReaderActivity::class.java.name, *v)
    private fun open(vararg extras: Pair<String, Int>) = reader(Intent().apply { extras.forEach { putExtra(it.first, it.second) } })
    private fun notices() = shownDialogs().count { app.getString(R.string.bookmark_reset_user_text) in texts(it) }

    @Test
    fun lastReadReopensSavedPage() {
        val home = home()
        menu(home, R.id.action_last_read)
        assertTrue(shownDialogs().any { "No last read page" in texts(it) })
        val r = open("FontSize" to 3, "BackgroundId" to 2)
        // A 290 px leftward swipe turns one page, so the saved page is 1.
        swipe(r, 300f, 10f)
        r.onBackPressed()
        // The font size and background given to the reader are saved along with the place. The
        // menu, the last_read start extra and the reader's drawer all reopen that same place.
        val saved = place(8001, 1, 1, 1, 3, 0, 2, false)
        menu(home, R.id.action_last_read)
        assertEquals(saved, opened())
        home(Intent().putExtra("last_read", "true"))
        assertEquals(saved, opened())
        r.findViewById<View>(R.id.navMenuLastRead).performClick()
        assertEquals(saved, opened())
    }

    @Test
    fun shelfBookOpensAtItsPlace() {
        val home = home()
        assertEquals("8001~1~1~0~1~2~0~false", prefs.getString("StoreShelfBooks", ""))
        assertEquals(place(8001, 1, 1, 0, 2, 0, 1, false), opened(tap(tab(home, 0), 0)))
        // Only the latest place is kept: after two sessions the single shelf entry holds section
        // 2, chapter 2 and font size 4.
        open("SectionId" to 2, "FontSize" to 4).onBackPressed()
        open("SectionId" to 2, "ChapterId" to 2, "FontSize" to 4).onBackPressed()
        assertEquals("8001~2~2~0~1~4~0~false", prefs.getString("StoreShelfBooks", ""))
        assertEquals(place(8001, 2, 2, 0, 4, 0, 1, false), opened(tap(tab(home, 0), 0)))
    }

    @Test
    fun bookmarksListAndReopen() {
        val none = start(BookmarkActivity::class.java)
        assertEquals(listOf("You have no bookmarks yet."), texts(none.window.decorView).filter { "bookmark" in it })
        val r = open("SectionId" to 2, "ChapterId" to 2, "FontSize" to 1)
        r.findViewById<View>(R.id.readerMenuBookmark).performClick()
        idle()
        assertTrue(shownDialogs().any { "Bookmarks" in texts(it) })
        val list = start(BookmarkActivity::class.java).findViewById<ListView>(R.id.listView)
        val row = texts(list)
        assertEquals("Empires: The Gupta Empire", row[0])
        assertTrue(row[1].startsWith("The Gupta dynasty rose"))
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals(place(8001, 2, 2, 0, 1, 0, 1, false), opened())
        r.findViewById<View>(R.id.navMenuBookmark).performClick()
        assertEquals(BookmarkActivity::class.java.name, nextStarted()!!.component!!.className)
        home(Intent().putExtra("book_marks", "true"))
        assertEquals(BookmarkActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun bookmarksKeepAtMostEleven() {
        val r = reader()
        // Twelve bookmarks are added but only eleven are kept.
        repeat(12) { r.findViewById<View>(R.id.readerMenuBookmark).performClick() }
        assertEquals(11, app.bookmarks.size)
    }

    @Test
    fun bookmarkResetNoticeOnce() {
        // A bookmark stored in this older form brings up the reset notice once, and not again on
        // the next start.
        prefs.edit().putString("PrefBookmarks", "8001~1~Ancient India~1~The Indus Valley~0~1~2~0~false~The Indus").apply()
        home()
        assertEquals(1, notices())
        home()
        assertEquals(1, notices())
    }

    @Test
    fun noResetNoticeWithoutBookmarksNorLater() {
        home()
        // A bookmark added through the reader does not bring up the notice.
        reader().findViewById<View>(R.id.readerMenuBookmark).performClick()
        home()
        assertEquals(0, notices())
    }
}
