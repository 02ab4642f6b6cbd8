/*
 * Tests the home screen's store: version updates, the promo-apps tab, offline start, book preview
 * and download, the course-image permission, search, and the payloads a start intent can carry.
 * Every case runs against the stub CDN; one copies it into a temporary folder so it can rewrite
 * the version file. Results are read from dialog texts, started intents, adapters and files in
 * filesDir. settle() gives background work a fixed amount of real and looper time when a check
 * expects nothing to happen.
 */
package com.sylanix.apps.en.india.history

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cdnstub.CdnStandIn
import com.sylanix.apps.en.india.history.dialog.ProgressBarDialog
import com.sylanix.apps.en.india.history.dialog.SearchDialog
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class StoreTest : AppTest() {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Every extra is put as a String, including ids such as book_promo_id.
     */
    private fun home(vararg extras: Pair<String, String>): LaunchActivity {
        val intent = Intent()
        for ((k, v) in extras) intent.putExtra(k, v)
        return start(LaunchActivity::class.java, intent)
    }

    /**
     * Picks the earliest shown dialog with that text and throws when there is none.
     */
    private fun dialog(text: String) = shownDialogs().first { text in texts(it) }
    private fun hasDialog(text: String) = shownDialogs().any { text in texts(it) }
    private fun cls(intent: Intent?) = intent!!.component!!.className
    /**
     * Fifty rounds of 10 ms sleep and 10 ms of looper time, for checks that something did not
     * happen.
     */
    private fun settle() = repeat(50) { Thread.sleep(10); idle(10) }
    /**
     * Offline is simulated by clearing the active network.
     */
    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun newerStoreVersionUpdatesStore() {
        val a = home()
        waitFor { hasDialog("New books!..") }
        // The tab shows two books until the update is accepted and three after it. The new version
        // number and a copy of the new store in filesDir are saved as well.
        assertEquals(2, tab(a, 0).adapter!!.itemCount)
        click(dialog("New books!.."), "OK")
        assertEquals(3, tab(a, 0).adapter!!.itemCount)
        assertEquals("The Chola Navy", app.storeData.categories[0].pageData[2].title)
        assertEquals(2, app.storeVersionNo)
        assertTrue(File(app.filesDir, "store-en.json").readText().contains("The Chola Navy"))
        // The next start reads the written file.
        app.loadStoreJSON(JSONObject(app.assets.open("store-en.json").bufferedReader().readText()))
        home()
        assertEquals(3, app.storeData.categories[0].pageData.size)
    }

    @Test
    fun storeVersionMustBeAHigherBareNumber() {
        File("stubs/cdn/files").copyRecursively(tmp.root)
        CdnStandIn.setRoot(tmp.root)
        val version = File(tmp.root, "books-cdn.example/books/store/english/book_store_en_version.txt")
        // None of these is accepted: 1 is not above the stored 1, the newline and the leading
        // space are not trimmed, and "two" is not a number. Each time the version, the dialog and
        // the stored file stay unchanged.
        for (v in listOf("1", "2\n", " 2", "two")) {
            version.writeText(v)
            home()
            settle()
            assertFalse(v, hasDialog("New books!.."))
            assertEquals(1, app.storeVersionNo)
            assertFalse(File(app.filesDir, "store-en.json").exists())
        }
        // A jump from 1 to 3 is accepted too.
        version.writeText("3")
        home()
        waitFor { hasDialog("New books!..") }
        assertEquals(3, app.storeVersionNo)
    }

    @Test
    fun ourGamesListsPromoAppsAndOpensStore() {
        val list = tab(home(), 2)
        waitFor { list.childCount > 0 }
        // Heading rows hold a single text, and app rows hold a name and a description.
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals(listOf("Reading apps"), texts(row(list, 0)))
        assertEquals(listOf("World History Reader", "Short chapters on world history"), texts(row(list, 1)))
        fun rating(i: Int) = shadowOf(row(list, i).findViewById<ImageView>(R.id.fragment_promo_app_rating).drawable).createdFromResId
        assertEquals(listOf(R.drawable.rating_eight, R.drawable.rating_nine), listOf(rating(1), rating(2)))
        assertEquals("market://details?id=com.example.classics", tap(list, 2)!!.dataString)
        // Row 4 is bound only after scrolling, because RecyclerView creates rows just for the
        // visible area.
        list.scrollToPosition(4)
        idle(10)
        assertEquals(listOf("Games"), texts(row(list, 3)))
        assertEquals(R.drawable.rating_ten, rating(4))
    }

    @Test
    fun offlineStartFetchesNothing() {
        offline()
        // Offline, a full promo payload opens PromotionalActivity. Online, as
        // startPayloadsOpenTheirScreens shows, the same payload shows an install dialog instead.
        // The category list shows the connection message and gets no adapter.
        val list = tab(home("app_id" to "com.example.quiz", "app_title" to "Quiz", "app_description" to "D", "app_image_url" to "https://books-cdn.example/promo/quiz.png"), 2)
        assertEquals(PromotionalActivity::class.java.name, cls(nextStarted()))
        settle()
        assertEquals(View.VISIBLE, (list.parent as View).findViewById<View>(R.id.fragment_category_check_connection_layout).visibility)
        assertNull(list.adapter)
        assertFalse(hasDialog("New books!.."))
    }

    @Test
    fun previewDownloadsBookAndOpensReader() {
        // Built with the payload and kept as a controller so it can be paused and resumed later.
        val home = Robolectric.buildActivity(LaunchActivity::class.java, Intent().putExtra("book_promo_id", "8002").putExtra("book_promo_chapter_id", "2")).setup()
        idle()
        val p = start(BookPreviewActivity::class.java, nextStarted())
        assertEquals("The Mughal Empire|Priya Rao|Published: 2020|Babur, Akbar and Shah Jahan: the empire and its monuments.",
            listOf(R.id.bookPreviewTitle, R.id.bookPreviewAuthor, R.id.bookPreviewPublished, R.id.bookPreviewDesc).joinToString("|") { text(p, it) })
        p.findViewById<View>(R.id.bookPreviewDownload).performClick()
        val progress = shownDialogs().single { it is ProgressBarDialog }
        waitFor { !progress.isShowing }
        assertEquals("100%", progress.findViewById<TextView>(R.id.progressBarDialogPercent).text)
        val reader = nextStarted()!!
        assertEquals(BookReaderActivity::class.java.name, cls(reader))
        // The reader gets the book and chapter from the payload, and section 1 because the payload
        // gave none.
        assertEquals(listOf(8002, 1, 2), listOf("BookId", "SectionId", "ChapterId").map { reader.getIntExtra(it, 0) })
        assertTrue(File(app.filesDir, "8002/section1.bml").isFile)
        assertTrue(8002 in app.getShelfBookIds())
        assertTrue(p.isFinishing)
        // Back on Home the list is rebuilt once.
        val pager = home.get().findViewById<ViewPager2>(R.id.book_launch_viewpager)
        val before = pager.adapter
        // The first resume after the download replaces the pager adapter, and the second keeps it,
        // so the rebuild happens once.
        home.pause().resume()
        val after = pager.adapter
        assertNotSame(before, after)
        home.pause().resume()
        assertSame(after, pager.adapter)
    }

    @Test
    fun failedDownloadStaysOnPreview() {
        // This tab's first book cannot be downloaded from the stub. The preview stays open,
        // nothing starts, and the book is neither shelved nor marked downloaded.
        val p = start(BookPreviewActivity::class.java, tap(tab(home(), 1), 0))
        assertEquals("The Road to 1947", text(p, R.id.bookPreviewTitle))
        p.findViewById<View>(R.id.bookPreviewDownload).performClick()
        waitFor { hasDialog(p.getString(R.string.download_failed)) }
        assertNull(nextStarted())
        assertFalse(p.isFinishing)
        assertFalse(8003 in app.getShelfBookIds() || app.hasBookDownloaded)
    }

    /**
     * Answers the images dialog, then replays the permission result by hand because Robolectric
     * only records the request. The permission is granted to the app first so that later
     * permission checks agree with the result.
     */
    private fun requestedPermission(a: LaunchActivity, result: Int) {
        click(dialog("Course Content Images"), "DOWNLOAD")
        val request = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        idle()
    }

    @Test
    fun courseImagesDownloadWhenPermitted() {
        val a = home()
        requestedPermission(a, PERMISSION_GRANTED)
        waitFor { app.imageContentPath.isNotEmpty() }
        val dir = a.getExternalFilesDir("content")!!
        // The stored image path is the external content directory with a trailing slash.
        assertEquals(dir.absolutePath + "/", app.imageContentPath)
        assertTrue(File(dir, "indus_seal.png").isFile && File(dir, "ashoka_pillar.png").isFile)
        // The reader's "Download course images" brings the dialog back although the images are there.
        val r = start(BookReaderActivity::class.java, tap(tab(a, 0), 0))
        // The reader shows its How to read dialog first, and it must be dismissed.
        click(dialog("How to read"), "Got it")
        // Cleared so that the next intent read is the one from the images button.
        shadowOf(app).clearNextStartedActivities()
        r.findViewById<View>(R.id.navDownloadCourseImages).performClick()
        val launch = nextStarted()!!
        assertEquals(LaunchActivity::class.java.name, cls(launch))
        // The dialog comes from the launch screen that the intent starts, not from the reader
        // itself.
        assertFalse(hasDialog("Course Content Images"))
        start(LaunchActivity::class.java, launch)
        assertTrue(hasDialog("Course Content Images"))
    }

    @Test
    fun courseImagesDeniedSaysSo() {
        requestedPermission(home(), PERMISSION_DENIED)
        assertTrue(hasDialog("Course Images Download!"))
        settle()
        assertEquals("", app.imageContentPath)
    }

    @Test
    fun searchListsMatchesAndOpensThem() {
        val a = home()
        shadowOf(a).clickMenuItem(R.id.action_search)
        val d = shownDialogs().single { it is SearchDialog }
        val search = d.findViewById<View>(R.id.searchDialogSearch)
        // With empty input the search does nothing: the dialog stays up and no screen starts.
        search.performClick()
        assertTrue(d.isShowing)
        assertNull(nextStarted())
        d.findViewById<EditText>(R.id.searchDialogInput).setText("akbar")
        search.performClick()
        val s = start(StoreSearchActivity::class.java, nextStarted())
        val list = s.findViewById<ListView>(R.id.listView)
        assertEquals(listOf("The Mughal Empire", "Priya Rao"), texts(list.getChildAt(0)))
        shadowOf(list).performItemClick(0)
        assertEquals(BookPreviewActivity::class.java.name, cls(nextStarted()))
        // Opening a result also makes that book the app's current book.
        assertEquals(8002, app.bookData!!.id)
    }

    @Test
    fun searchMatchesTitleAuthorOrDescription() {
        home()
        fun titles(keyword: String): List<String> {
            val s = start(StoreSearchActivity::class.java, Intent().putExtra("KEYWORD", keyword))
            val list = s.findViewById<ListView>(R.id.listView)
            // An empty result shows a message quoting the keyword.
            if (list.count == 0) assertEquals("No books found for \"$keyword\".", text(s, R.id.listEmptyText))
            return (0 until list.count).map { (list.getItemAtPosition(it) as Map<*, *>)["title"] as String }
        }
        // Matching covers title, author and description and ignores case. Chola finds nothing
        // because the store update is not accepted in this test.
        assertEquals(listOf("The Road to 1947"), titles("1947"))
        assertEquals(listOf("India History"), titles("Alex"))
        assertEquals(listOf("The Mughal Empire"), titles("MONUMENTS"))
        assertEquals(listOf<String>(), titles("Chola"))
    }

    @Test
    fun startPayloadsOpenTheirScreens() {
        // A payload with a title, description and image shows an install dialog and starts nothing
        // until Install is pressed. With only an id and a title it opens PromotionalActivity.
        home("app_id" to "com.example.quiz", "app_title" to "History Quiz", "app_description" to "Test", "app_image_url" to "https://books-cdn.example/promo/quiz.png")
        assertNull(nextStarted())
        click(dialog("History Quiz"), "Install")
        assertEquals("market://details?id=com.example.quiz", nextStarted()!!.dataString)
        home("app_id" to "com.example.quiz", "app_title" to "History Quiz")
        val promo = start(PromotionalActivity::class.java, nextStarted())
        val list = promo.findViewById<RecyclerView>(R.id.fragment_category_home_list)
        waitFor { list.childCount > 0 }
        assertEquals("market://details?id=com.example.worldhistory", tap(list, 1)!!.dataString)
        home("html_link" to "https://example.com/news.html")
        val html = start(HTMLActivity::class.java, nextStarted())
        // HTMLActivity's content view holds the WebView as its first child.
        val web = html.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://example.com/news.html", shadowOf(web).lastLoadedUrl)
        home("book_promo_id" to "8001")
        // Book 8001 opens the reader directly. peek checks the class without taking the intent off
        // the queue.
        assertEquals(BookReaderActivity::class.java.name, cls(shadowOf(app).peekNextStartedActivity()))
        assertEquals(8001, nextStarted()!!.getIntExtra("BookId", 0))
        home("book_promo_id" to "8003", "book_promo_chapter_id" to "2", "book_promo_section_id" to "3")
        // Book 8003 opens the preview with the chapter and section from the payload and becomes
        // the current book.
        val preview = nextStarted()!!
        assertEquals(BookPreviewActivity::class.java.name, cls(preview))
        assertEquals(listOf(2, 3), listOf("ChapterId", "SectionId").map { preview.getIntExtra(it, 0) })
        assertEquals(8003, app.bookData!!.id)
    }
}
