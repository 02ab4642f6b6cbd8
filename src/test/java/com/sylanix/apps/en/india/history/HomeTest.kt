/*
 * Tests Home's bundled store tabs and the way tapping a book opens it. The extension helpers
 * select a ViewPager2 tab, find its list and click rows.
 */
package com.sylanix.apps.en.india.history

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** Shows tab index of Home and gives its list. */
internal fun AppTest.tab(a: LaunchActivity, index: Int): RecyclerView {
    a.findViewById<ViewPager2>(R.id.book_launch_viewpager).currentItem = index
    // A short idle lets the pager attach the selected page.
    idle(10)
    // Old fragments can stay attached without a view after recreation, so the last one with a view
    // and a matching INDEX is taken.
    return a.supportFragmentManager.fragments.last { it.arguments?.getInt("INDEX") == index && it.view != null }
        .requireView().findViewById(R.id.fragment_category_home_list)
}

/**
 * This fails with !! when row i is not bound, for example when it lies off screen.
 */
internal fun AppTest.row(list: RecyclerView, i: Int): View = list.findViewHolderForAdapterPosition(i)!!.itemView

/** Taps row i and gives the activity it starts. */
internal fun AppTest.tap(list: RecyclerView, i: Int): Intent? {
    row(list, i).performClick()
    idle(200)
    // Gives null when the tap started no activity.
    return nextStarted()
}

class HomeTest : AppTest() {
    @Test
    fun homeShowsBundledStoreAndOpensBooks() {
        val a = start(LaunchActivity::class.java)
        assertEquals("Home", a.findViewById<Toolbar>(R.id.book_launch_toolbar).title)
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Indian History", "Freedom Struggle", "Our Games"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val list = tab(a, 0)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(listOf("India History", "Alex Writer", "From the Indus valley cities to the Mauryan empire, in short chapters.", "Read now"), texts(row(list, 0)))
        assertEquals(listOf("The Mughal Empire", "Priya Rao", "Babur, Akbar and Shah Jahan: the empire and its monuments.", "Read now"), texts(row(list, 1)))
        val reader = tap(list, 0)!!
        assertEquals(BookReaderActivity::class.java.name, reader.component!!.className)
        assertEquals(8001, reader.getIntExtra("BookId", 0))
        // Tapping also sets the app's current book, not only the intent extra.
        assertEquals(8001, app.bookData!!.id)
        // The second book opens the preview screen rather than the reader.
        assertEquals(BookPreviewActivity::class.java.name, tap(list, 1)!!.component!!.className)
        assertEquals(8002, app.bookData!!.id)
        // "Read now" is on the first tab only.
        assertEquals(listOf("The Road to 1947", "Vikram Sen", "The national movement from 1857 to independence."), texts(row(tab(a, 1), 0)))
    }

    @Test
    fun recreatedHomeKeepsEachTabsCategory() {
        val c = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idle()
        tab(c.get(), 1)
        // After recreation each tab must still show its own category, checked on tab 1 and then
        // tab 0.
        c.recreate()
        idle()
        assertEquals("The Road to 1947", texts(row(tab(c.get(), 1), 0))[0])
        assertEquals("India History", texts(row(tab(c.get(), 0), 0))[0])
    }
}
