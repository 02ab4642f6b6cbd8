/*
 * Application-wide state that every screen reaches by casting its application. Screens call
 * setBookData before starting the preview or the reader, and those read it back through bookData.
 * Anything that must outlive the process sits in one private SharedPreferences file. The shelf and
 * the bookmarks are stored there as strings of records: records are joined by "~~" and fields by
 * "~", and Bookmark parses them. All writes use apply, so they happen in the background.
 */
package com.sylanix.apps.en.india.history

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import com.sylanix.apps.en.india.history.data.BookData
import com.sylanix.apps.en.india.history.data.BookMeta
import com.sylanix.apps.en.india.history.data.Bookmark
import com.sylanix.apps.en.india.history.data.CategoryData
import com.sylanix.apps.en.india.history.data.SectionMeta
import com.sylanix.apps.en.india.history.data.StoreData
import org.json.JSONObject
import java.io.File

/**
 * The app's state: the store, the book in hand, and what the preferences file
 * "sylanix.reader.pref" keeps (shelf, bookmarks, purchases, the rating prompt's counters).
 */
class ReaderApplication : Application() {
    /**
     * Lazy, so the preferences are opened on first use rather than while the Application is being
     * built.
     */
    private val prefs by lazy { getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE) }
    private var currentBook: BookData? = null
    private var imagesExist = false

    /**
     * Empty until loadStoreJSON runs; readers before that see no categories.
     */
    var storeData = StoreData()
        private set
    /** The course images folder (with a trailing slash) once they are downloaded, else "". */
    var imageContentPath = ""
        private set
    /** Set when a book was downloaded, so Home rebuilds its list once. */
    var hasBookDownloaded = false
    /**
     * A read-only view of currentBook. It is null until setBookData runs, or after setBookData(id)
     * finds no match.
     */
    val bookData: BookData?
        get() = currentBook

    override fun onCreate() {
        super.onCreate()
        // Each new Home screen counts as a play for the rating prompt (the hourly alarm also starts
        // the process, so process starts are not counted).
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // savedInstanceState is null only for a fresh creation, so rotating or restoring
                // Home does not count.
                if (activity is LaunchActivity && savedInstanceState == null) {
                    // This reads the count, adds one and writes it back. For example, 4 becomes 5,
                    // the count at which canRatingNowShown turns true.
                    prefs.edit().putInt("TOTAL_TIMES_PLAYED", prefs.getInt("TOTAL_TIMES_PLAYED", 0) + 1).apply()
                }
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    val adsRemoved: Boolean
        get() = prefs.getBoolean("IS_ADS_REMOVED", false)
    val adsRemovedBannerPref: Boolean
        get() = prefs.getBoolean("IS_REMOVE_ADS_BANNER_HIDDEN", false)

    /** A purchase removes the ads and the banner that offers their removal. */
    fun setAdsRemoved() {
        prefs.edit().putBoolean("IS_ADS_REMOVED", true).putBoolean("IS_REMOVE_ADS_BANNER_HIDDEN", true).apply()
    }

    /** The version of the store file in use; the bundled store-en.json is version 1. */
    var storeVersionNo: Int
        get() = prefs.getInt("STORE_VERSION_NO", 1)
        set(value) = prefs.edit().putInt("STORE_VERSION_NO", value).apply()

    /**
     * Replaces the whole store and keeps each category's books in file order. A missing key throws
     * JSONException before the assignment, so the previous store stays in place.
     */
    fun loadStoreJSON(json: JSONObject) {
        val categories = json.getJSONArray("categories")
        storeData = StoreData((0 until categories.length()).map { i ->
            val category = categories.getJSONObject(i)
            val books = category.getJSONArray("books")
            CategoryData(category.getString("title"), (0 until books.length()).map { toBookData(books.getJSONObject(it)) })
        })
    }

    /**
     * Searches the categories in order and returns the first book with the id, so a book listed
     * twice resolves to its first entry. It throws when none matches.
     */
    fun getBookData(json: JSONObject, bookId: Int): BookData {
        val categories = json.getJSONArray("categories")
        for (i in 0 until categories.length()) {
            val books = categories.getJSONObject(i).getJSONArray("books")
            for (j in 0 until books.length()) {
                if (books.getJSONObject(j).getInt("id") == bookId) return toBookData(books.getJSONObject(j))
            }
        }
        throw NoSuchElementException("No book $bookId in the store")
    }

    private fun toBookData(book: JSONObject) =
        BookData(book.getInt("id"), book.getString("title"), book.getString("author"), book.getString("desc"), book.getString("published"))

    fun setBookData(book: BookData) {
        currentBook = book
    }

    fun setBookData(bookId: Int) {
        // Only BookData entries are searched, in category order, so a duplicate resolves to its
        // first listing.
        currentBook = storeData.categories.flatMap { it.pageData }.filterIsInstance<BookData>().firstOrNull { it.id == bookId }
    }

    /** The bundled book 8001 is on the shelf from the first start. */
    fun addPackagedBookToShelf() = addBookToShelf(8001)

    /** Adds a shelf record at the reader's default place and settings, unless the book has one. */
    fun addBookToShelf(bookId: Int) {
        // Keeps ids unique on the shelf: adding a book that is already there does nothing and
        // keeps its saved place.
        if (getShelfBookIds().contains(bookId)) return
        val shelf = prefs.getString("StoreShelfBooks", "")!!
        // The fields follow fromShelfRecord's order: section 1, chapter 1, page 0, background 1,
        // font size 2, font face 0, orientation false.
        val record = "$bookId~1~1~0~1~2~0~false"
        // For example, two books give "8001~1~1~0~1~2~0~false~~8002~1~1~0~1~2~0~false". The empty
        // check avoids a leading separator.
        prefs.edit().putString("StoreShelfBooks", if (shelf.isEmpty()) record else "$shelf~~$record").apply()
    }

    fun getShelfBooks(): List<Bookmark> =
        prefs.getString("StoreShelfBooks", "")!!.split("~~").filter { it.isNotEmpty() }.map { Bookmark.fromShelfRecord(it) }

    fun getShelfBookIds(): List<Int> = getShelfBooks().map { it.bookId }

    val bookmarks: List<Bookmark>
        get() = prefs.getString("PrefBookmarks", "")!!.trim().split("~~").filter { it.isNotEmpty() }.map { Bookmark.fromBookmarkRecord(it) }

    fun setBookmarkResetInformed() = prefs.edit().putBoolean("IS_BOOKMARK_RESET_SHOWN", true).apply()

    /** Book 8001's book.json is an asset; a downloaded book's lies in filesDir/<bookId>/. */
    fun loadBookMeta(bookId: Int): BookMeta {
        // Book 8001 is read from the APK assets. Any other id needs an earlier download, and
        // readText throws if book.json is missing.
        val text = if (bookId == 8001) assets.open("book.json").bufferedReader().use { it.readText() }
        else File(filesDir, "$bookId/book.json").readText()
        val json = JSONObject(text)
        val sections = json.getJSONArray("sections")
        // The id comes from the file, not from the argument. Chapters are kept only as title
        // strings.
        return BookMeta(json.getInt("id"), json.getString("title"), (0 until sections.length()).map { i ->
            val section = sections.getJSONObject(i)
            val chapters = section.getJSONArray("chapters")
            SectionMeta(section.getString("title"), (0 until chapters.length()).map { chapters.getString(it) })
        })
    }

    fun hasLocalAssetFile(dir: String, name: String) = File(dir, name).exists()

    @Suppress("DEPRECATION")
    fun isDeviceOnline(): Boolean {
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        return connectivity.activeNetworkInfo?.isConnected == true
    }

    fun setContentPath(path: String) {
        imageContentPath = path
    }

    fun setImgsExist(exist: Boolean) {
        imagesExist = exist
    }

    fun setImagesDownloaded() = prefs.edit().putBoolean("IS_IMAGES_DOWNLOADED", true).apply()

    /** The rating prompt shows from the fifth Home start on, until the user rates or declines. */
    fun canRatingNowShown() = !prefs.getBoolean("IS_USER_RATED", false) && !prefs.getBoolean("IS_USER_DENIED", false) &&
            prefs.getInt("TOTAL_TIMES_PLAYED", 0) >= 5

    fun setUserRated() = prefs.edit().putBoolean("IS_USER_RATED", true).apply()

    fun setUserDenied() = prefs.edit().putBoolean("IS_USER_DENIED", true).apply()

    /**
     * Restarts the count, so the prompt waits for five more fresh Home starts.
     */
    fun resetTotalTimesPlayed() = prefs.edit().putInt("TOTAL_TIMES_PLAYED", 0).apply()

    /** Records the first start's time. */
    fun setAppOpened() = prefs.edit().putLong("IS_INSTALL_DATE_RECEIVED", System.currentTimeMillis()).apply()

    /**
     * Gives the stored default when no token has been saved.
     */
    fun getFCMDeviceToken(): String = prefs.getString("FCM_DEVICE_TOKEN", "")!!

    fun setFCMDeviceToken(token: String) = prefs.edit().putString("FCM_DEVICE_TOKEN", token).apply()

    fun hasUserShownGestureHelp() = prefs.getBoolean("IS_GESTURE_HELP_SHOWN", false)

    fun userHasShownGestureHelp() = prefs.edit().putBoolean("IS_GESTURE_HELP_SHOWN", true).apply()
}
