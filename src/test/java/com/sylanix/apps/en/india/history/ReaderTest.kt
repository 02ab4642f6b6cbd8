/*
 * Exercises the book reader: paging, the chapter parser, the navigation drawer, reading settings,
 * brightness, the first-run tour and downloads, all against the stub CDN tree. Each test calls
 * open() to start BookReaderActivity into the field a. The getters below read the current
 * PaperView, its heading, the page background and the menu bar offset straight from a's views, so
 * they always reflect the reader opened last. Input goes through touch(), which swipes and then
 * idles so the page animation finishes before anything is read; settle() does the same for the
 * drawer.
 */
package com.sylanix.apps.en.india.history

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.drawerlayout.widget.DrawerLayout
import cdnstub.CdnStandIn
import com.sylanix.apps.en.india.history.CommandType.*
import com.sylanix.apps.en.india.history.dialog.ProgressBarDialog
import com.sylanix.apps.en.india.history.dialog.ReadSettingsDialog
import com.sylanix.apps.en.india.history.dialog.TourDialog
import com.sylanix.apps.en.india.history.reader.utils.BookParser
import com.sylanix.apps.en.india.history.view.PaperView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class ReaderTest : AppTest() {
    private lateinit var a: BookReaderActivity
    /**
     * Local copy of the stub CDN's English store files, used as the source for content copied into
     * filesDir.
     */
    private val cdn = File("stubs/cdn/files/books-cdn.example/books/store/english")

    private fun open(s: Int = 1, c: Int = 1, book: Int = 8001, seen: Boolean = true) {
        // Marking the gesture help as seen skips the tour; firstStartShowsTheTourBeforeThePage
        // passes seen = false to get it.
        if (seen) app.userHasShownGestureHelp()
        a = start(BookReaderActivity::class.java, Intent(app, BookReaderActivity::class.java)
            .putExtra("BookId", book).putExtra("SectionId", s).putExtra("ChapterId", c))
    }

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    /**
     * The animator's current child is the visible page, and the cast fails if anything other than
     * a PaperView is shown.
     */
    private val page get() = v<ViewAnimator>(R.id.pageAnimator).currentView as PaperView
    private val heading get() = page.currentPage?.heading
    private val bg get() = v<View>(R.id.pageRootLayout).background
    /**
     * Null when the background is an image rather than a plain colour.
     */
    private val colour get() = (bg as? ColorDrawable)?.color
    /**
     * A negative translation means the menu bar is slid off screen, and 0 means it is shown.
     */
    private val bar get() = v<View>(R.id.readerMenuBar).translationY
    private val drawerOpen get() = v<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)

    /** Finger down at x, up at x2 on the page (320 px wide: taps < 12.8 px, swipes > 54.4 px). */
    private fun touch(x: Float, x2: Float) {
        swipe(a, x, x2)
        idle(300)
    }

    private fun forwardTo(h: String) {
        // Swipes forward at most eight times, stopping once the heading matches, and fails if it
        // never does.
        repeat(8) { if (heading != h) touch(300f, 100f) }
        assertEquals(h, heading)
    }

    /** Robolectric draws nothing, so the drawer's slide (run from computeScroll) is driven here. */
    private fun settle() = repeat(10) { v<DrawerLayout>(R.id.drawerLayout).computeScroll(); idle(100) }

    private fun clickView(id: Int) {
        v<View>(id).performClick()
        idle(200)
    }

    /**
     * Takes the newest ReadSettingsDialog, because earlier ones can still be in the shown list.
     */
    private fun tools() = clickView(R.id.readerMenuTools).let { shownDialogs().last { it is ReadSettingsDialog } }

    private fun failed() = shownDialogs().any { "Resource Download Failed" in texts(it) }

    /**
     * Pointing the stub at an empty directory makes every later download fail.
     */
    private fun cdnDown() = CdnStandIn.setRoot(File(app.filesDir, "none").apply { mkdirs() })

    @Test
    fun chapterIsLaidOutIntoPages() {
        val images = File(app.filesDir, "images")
        // With the images copied in and the content path set, the chapter opens with an Image
        // command after its Title.
        File(cdn, "IndiaHistoryEnImages").copyRecursively(images)
        app.setContentPath(images.path)
        open()
        val p = page.currentPage!!
        assertEquals("The Indus Valley", p.heading)
        assertEquals(1, page.currentPageIndex)
        assertTrue(page.currentTotalPages > 1)
        assertEquals(listOf(Title, Image, Paragraph), p.commands.take(3).map { it.type })
        assertEquals("indus_seal.png", p.commands[1].script)
        assertTrue(p.commands[2].script.startsWith("The Indus Valley Civilisation grew"))
        // With an empty content path the same chapter has no Image command.
        app.setContentPath("")
        open()
        assertEquals(listOf(Title, Paragraph), page.currentPage!!.commands.take(2).map { it.type })
    }

    @Test
    fun parserContinuesLongParagraphsAndSkipsWhatIsMissing() {
        val para = (1..60).joinToString(" ") { "word$it" }
        val f = File(app.filesDir, "s.bml")
        // A 60-word paragraph has to spill across pages at this small size, and the missing image
        // is dropped rather than laid out. Chapter B holds only "end", and there is no chapter 3.
        f.writeText("[chapter] A\n[image] none.png\n\n$para\n[chapter] B\nend\n")
        fun load(c: Int, path: String = f.path) = BookParser(path, app.filesDir.path + "/", app.assets)
            .loadChapter(false, c, Paint(), 50f, 100f, 10f, 10f, 10f, 10f, 5f)
        val pages = load(1)!!.pages
        assertTrue(pages.size > 1)
        assertTrue(pages.all { it.heading == "A" && it.commands.all { c -> c.type == Paragraph } })
        // Joining the split pieces back with spaces must give the paragraph unchanged, so no word
        // is lost or repeated at a page break.
        assertEquals(para, pages.flatMap { it.commands }.joinToString(" ") { it.script })
        assertEquals("end", load(2)!!.pages.single().commands.single().script)
        // An absent chapter and an absent file both give null rather than throwing.
        assertNull(load(3))
        assertNull(load(1, "missing.bml"))
    }

    @Test
    fun tapsAndSwipesTurnPagesChaptersAndSections() {
        open() // ads on: the first page waits for the interstitial
        val total = page.currentTotalPages
        // A 15 px move near the right edge turns forward, and the same move near the left edge
        // turns back. Going back from the first page brings the beginning-of-book toast.
        touch(300f, 285f)
        assertEquals(2, page.currentPageIndex)
        touch(20f, 35f)
        assertEquals(1, page.currentPageIndex)
        touch(20f, 35f)
        assertEquals("You are at beginning of the book", ShadowToast.getTextOfLatestToast())
        forwardTo("The Vedic Age")
        assertEquals(1, page.currentPageIndex)
        // Swiping back from a chapter's first page lands on the last page of the previous chapter,
        // so the index equals that chapter's page count.
        touch(100f, 300f)
        assertEquals("The Indus Valley", heading)
        assertEquals(total, page.currentPageIndex)
        idle(250_000) // the ad timer runs out: the next chapter comes after an interstitial
        forwardTo("The Maurya Empire")
        touch(100f, 300f)
        assertEquals("The Vedic Age", heading)
        forwardTo("The Gupta Empire")
        // Turning through every page of the last chapter reaches the end and shows the end-of-book
        // toast, with the bar hidden.
        repeat(page.currentTotalPages) { touch(300f, 100f) }
        assertEquals("You are at end of the book", ShadowToast.getTextOfLatestToast())
        assertTrue(bar < 0)
        // A 5 px move in the middle shows the bar, and a still tap there hides it again.
        touch(160f, 165f)
        assertEquals(0f, bar, 0f)
        touch(160f, 160f)
        assertTrue(bar < 0)
    }

    @Test
    fun drawerShowsTheBookAndOpensAChapter() {
        // The store JSON and book data are loaded first so the drawer has a title, year and cover
        // to show.
        app.loadStoreJSON(JSONObject(app.assets.open("store-en.json").reader().readText()))
        app.setBookData(8001)
        open()
        assertEquals("India History", v<TextView>(R.id.navDrawerTitleTxt).text.toString())
        assertEquals("2019", v<TextView>(R.id.navDrawerYearTxt).text.toString())
        waitFor { v<ImageView>(R.id.navDrawerImg).drawable != null }
        val list = v<ExpandableListView>(R.id.navDrawerList)
        val menu = list.expandableListAdapter
        // A chapter counts as marked when its row uses the highlight colour; only the chapter
        // being read should have it.
        fun marked(s: Int, c: Int) = (menu.getChildView(s, c, false, null, list) as TextView).currentTextColor == Color.rgb(0xC2, 0x18, 0x5B)
        assertEquals("Empires", menu.getGroup(1))
        assertEquals("The Gupta Empire", menu.getChild(1, 1))
        assertTrue(marked(0, 0))
        assertFalse(marked(1, 1))
        clickView(R.id.readerMenuNavDrawer)
        settle()
        assertTrue(drawerOpen)
        touch(160f, 160f) // a tap under the open drawer leaves the menu bar hidden
        assertTrue(bar < 0)
        list.expandGroup(1)
        // The click needs a flat list position, so the group is expanded and the packed child
        // position is converted.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0)
        idle()
        settle()
        assertFalse(drawerOpen)
        assertEquals("The Gupta Empire", heading)
        assertTrue(marked(1, 1))
        assertFalse(marked(0, 1))
    }

    @Test
    fun readingSettingsRebuildPagesAndApplyBackgrounds() {
        open()
        // The command count and page height at the default size are the baseline: a smaller font
        // fits more commands on the page and a larger one fewer.
        val medium = page.currentPage!!.commands.size
        val height = page.currentPage!!.height
        val width = v<View>(R.id.pageAnimator).width
        assertEquals(Color.BLACK, colour) // Night by default
        val d = tools()
        click(d, "XS")
        assertTrue(page.currentPage!!.commands.size > medium)
        click(d, "XL")
        assertTrue(page.currentPage!!.commands.size < medium)
        val before = page.currentPage
        click(d, "Serif")
        // A change of font face must produce a new page object.
        assertNotSame(before, page.currentPage)
        click(d, "Day")
        assertEquals(Color.WHITE, colour)
        click(d, "Sepia")
        assertEquals(Color.rgb(0xE9, 0xD8, 0xBC), colour)
        click(d, "Dark grey")
        // Dark grey is fetched into filesDir before it becomes the background, so the check waits
        // for the image.
        waitFor { bg is BitmapDrawable }
        assertTrue(File(app.filesDir, "bg_dark_grey.png").exists())
        cdnDown()
        click(tools(), "Green")
        // With the CDN gone, Green fails and the background is a plain white colour.
        waitFor { failed() }
        assertEquals(Color.WHITE, colour)
        clickView(R.id.navMenuReset)
        // Reset brings back the Night background and the baseline command count.
        click(shownDialogs().last { "Reset Page Settings" in texts(it) }, "Yes")
        assertEquals(Color.BLACK, colour)
        assertEquals(medium, page.currentPage!!.commands.size)
        clickView(R.id.readerMenuRotate)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        // In landscape the page height is asserted as 0.96 of the portrait width, and rotating
        // back restores the original height.
        assertEquals(width * 0.96f, page.currentPage!!.height, 0.01f)
        clickView(R.id.readerMenuRotate)
        assertEquals(height, page.currentPage!!.height, 0.01f)
    }

    @Test
    fun brightnessAppliesOnlyWhenSettingsMayBeWritten() {
        // MODE_DEFAULT leaves settings unwritable, so the first Apply sends the user to the system
        // page for this package and changes nothing.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        open()
        val d = tools()
        click(d, "Apply")
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        click(d, "Apply")
        // 51 on the 0 to 255 system brightness scale gives the window 51 / 255 = 0.2.
        assertEquals(0.2f, a.window.attributes.screenBrightness, 0.001f)
        assertNull(nextStarted())
    }

    @Test
    fun firstStartShowsTheTourBeforeThePage() {
        open(seen = false)
        val tour = shownDialogs().single { it is TourDialog }
        // While the tour shows, no page is laid out; the page is built only after Got it.
        assertNull(page.currentPage)
        click(tour, "Got it")
        idle(300)
        assertEquals("The Indus Valley", heading)
        // Once dismissed, the tour is not shown again: a second open goes straight to the page
        // with the bar hidden.
        open(seen = false)
        assertTrue(shownDialogs().none { it is TourDialog })
        assertEquals("The Indus Valley", heading)
        assertTrue(bar < 0)
    }

    @Test
    fun drawerDownloadsThemesAndFonts() {
        open()
        // The fonts entry stays hidden for book 8001 and is visible for 8002 once that book's
        // files are in filesDir.
        assertEquals(View.GONE, v<View>(R.id.navMenuDownloadFonts).visibility)
        clickView(R.id.navDownloadCourseImages)
        assertEquals("true", nextStarted()!!.getStringExtra("DOWNLOAD_IMAGES"))
        clickView(R.id.navMenuDownloadThemes)
        // One theme download fetches all four backgrounds, and the progress dialog ends at 100%.
        val progress = ShadowDialog.getShownDialogs().single { it is ProgressBarDialog }
        waitFor { !progress.isShowing }
        assertEquals("100%", progress.findViewById<TextView>(R.id.progressBarDialogPercent).text.toString())
        assertTrue(listOf("dark_grey", "lite_grey", "green", "sepia").all { File(app.filesDir, "bg_$it.png").exists() })
        click(tools(), "Classic paper") // a stored theme applies at once, without a download
        assertTrue(bg is BitmapDrawable)
        assertTrue(shownDialogs().none { it is ProgressBarDialog })
        File(cdn, "8002").copyRecursively(File(app.filesDir, "8002"))
        open(book = 8002)
        assertEquals(View.VISIBLE, v<View>(R.id.navMenuDownloadFonts).visibility)
        clickView(R.id.navMenuDownloadFonts)
        // The font download is complete when fonts.txt appears in filesDir.
        waitFor { File(app.filesDir, "fonts.txt").exists() }
        cdnDown()
        clickView(R.id.navMenuDownloadThemes)
        waitFor { failed() }
    }
}
