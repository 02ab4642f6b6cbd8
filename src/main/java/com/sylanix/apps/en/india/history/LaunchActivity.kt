/*
 * Launch screen of a book reader. onCreate loads the store catalogue from a downloaded copy in
 * filesDir or the bundled asset, then builds one tab per category. It routes any launch extras
 * (promotion, pushed article, book promo, last-read or bookmark shortcuts) to other screens. In
 * the background it compares a remote version number with the stored one and, when the remote one
 * is higher, caches a fresh catalogue and asks the user to refresh. When ads are not removed it
 * checks Play Billing for the ad-removal purchase. It offers a zip of course images for
 * app-specific external storage, with shared state kept on ReaderApplication and the
 * "sylanix.reader.pref" preferences.
 */
package com.sylanix.apps.en.india.history

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import com.sylanix.apps.en.india.history.data.BookData
import com.sylanix.apps.en.india.history.data.CategoryData
import com.sylanix.apps.en.india.history.delegates.LaunchBookDelegate
import com.sylanix.apps.en.india.history.delegates.LaunchPromoDelegate
import com.sylanix.apps.en.india.history.dialog.CustomDialog
import com.sylanix.apps.en.india.history.dialog.ExitDialog
import com.sylanix.apps.en.india.history.dialog.HelpUsDialog
import com.sylanix.apps.en.india.history.dialog.ProgressBarDialog
import com.sylanix.apps.en.india.history.dialog.RateNowDialog
import com.sylanix.apps.en.india.history.dialog.SearchDialog
import com.sylanix.apps.en.india.history.notif.NotificationReceiver
import com.sylanix.apps.en.india.history.util.HTTPManager
import com.sylanix.apps.en.india.history.util.ZipFileDownloader
import com.sylanix.apps.en.india.history.util.ZipFileDownloaderListener
import com.sylanix.apps.en.india.history.view.CategoryFragment
import kotlinx.android.synthetic.main.activity_launch.*
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as both LaunchPromoDelegate and LaunchBookDelegate through promoClicked and bookClicked
 * at the end of the class.
 */
class LaunchActivity : AppCompatActivity(), LaunchPromoDelegate, LaunchBookDelegate {

    /**
     * Built only in prepareBilling, which runs only when ads are not removed at launch, so
     * onDestroy checks isInitialized before ending the connection.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Assigned as the first step after setContentView in onCreate; every other method reads
     * catalogue, shelf and preference state through it, so none may run before that.
     */
    lateinit var app: ReaderApplication
    /**
     * Stays null when ads were already removed at launch, and onBackPressed then falls back to the
     * default back behaviour.
     */
    private var exitDialog: ExitDialog? = null

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val permissionDownloadRequest = 2
    /**
     * Set when preferences say the images were downloaded but the content folder is empty; it only
     * changes the title of the download dialog.
     */
    private var imgsDeletedManually = false
    /**
     * Kept so the previous mediator can be detached before refreshStoreList attaches a new one to
     * the same tabs and pager.
     */
    private var tabLayoutMediator: TabLayoutMediator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        app = application as ReaderApplication
        // Runs before loadBooks and the intent routing below, which read the shelf through
        // getShelfBookIds and getShelfBooks.
        app.addPackagedBookToShelf()
        // loadBooks reads the catalogue text now but posts the parsing and tab building to the
        // main looper, so the tabs appear after onCreate returns.
        loadBooks()
        fetchStoreJSON()
        book_launch_toolbar.title = "Home"
        val color = ContextCompat.getColor(this, R.color.colorAccent)
        book_launch_toolbar.setTitleTextColor(color)
        // BlendModeColorFilter exists only from API 29 (Q); older devices tint the overflow icon
        // with the PorterDuff form of setColorFilter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            book_launch_toolbar.overflowIcon?.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            book_launch_toolbar.overflowIcon?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        setSupportActionBar(book_launch_toolbar)
        // Billing, the exit dialog's native ad and the banner are set up only while ads are
        // present; otherwise billingClient stays uninitialized and exitDialog stays null.
        if (!app.adsRemoved) {
            prepareBilling()
            prepareNativeAds()
            showBanner(this, book_launch_ad_banner)
        }
        val sharedPreferences = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // Only while this key is missing from preferences are the app-opened state recorded and
        // the hourly notification alarm scheduled.
        if (!sharedPreferences.contains("IS_INSTALL_DATE_RECEIVED")) {
            app.setAppOpened()
            this.startNotificationReceiver()
        }
        receiveDeviceFCMToken()
        val extras = intent.extras
        // Exactly one branch runs, in this priority: app_id, then html_link, then book_promo_id,
        // and only with none of them is the rating prompt considered.
        if (extras != null && extras.containsKey("app_id")) {
            //Promotions
            extras.getString("app_id")?.let { appId ->
                val appTitle = extras.getString("app_title") ?: ""
                val appDescription = extras.getString("app_description") ?: ""
                val appImageURL = extras.getString("app_image_url") ?: ""
                // The promo dialog needs a network connection and all four strings non-empty; for
                // example, a tap while offline, or with a blank image URL, opens
                // PromotionalActivity instead.
                if (appId.isNotEmpty() && app.isDeviceOnline() && appTitle.isNotEmpty() && appDescription.isNotEmpty() && appImageURL.isNotEmpty()) {
                    showPromoDialog(this, appTitle, appDescription, appImageURL) {
                        openPlayStore(this, appId.trim())
                    }
                } else {
                    val intent = Intent(this, PromotionalActivity::class.java)
                    startActivity(intent)
                }
            }
        } else if (extras != null && extras.containsKey("html_link")) {
            //Push Article
            extras.getString("html_link")?.let { htmlLink ->
                if (htmlLink.isNotEmpty()) {
                    val intent = Intent(this, HTMLActivity::class.java)
                    intent.putExtra("notif_url", htmlLink)
                    startActivity(intent)
                }
            }
        } else if (extras != null && extras.containsKey("book_promo_id")) {
            // The promo id arrives as text and is parsed to Int so it can be compared with the
            // shelf's book ids.
            extras.getString("book_promo_id")?.let { bookPromoId ->
                val bookId = bookPromoId.toInt()
                // A book already on the shelf opens straight in the reader with its saved bookmark
                // values; any other book goes to the preview with the catalogue entry set as
                // current.
                if (app.getShelfBookIds().contains(bookId)) {
                    //Book already in shelf, directly open reader activity.
                    val intent = Intent(this, BookReaderActivity::class.java)
                    val bookmark = app.getShelfBooks().find { e ->
                        e.bookId == bookId
                    }
                    bookmark?.setValuesToIntent(intent)
                    startActivity(intent)
                } else {
                    // Same cache-first rule as loadBooks: a catalogue saved by fetchStoreJSON in
                    // filesDir takes precedence over the copy bundled in assets.
                    val jsonText: String = if (app.hasLocalAssetFile(filesDir.absolutePath, "store-en.json")) {
                        FileInputStream("${filesDir.absolutePath}/store-en.json")
                    } else {
                        assets.open("store-en.json")
                    }.bufferedReader().use { it.readText() }
                    val bookDataJSON = JSONObject(jsonText)
                    val bookData = app.getBookData(bookDataJSON, bookId)
                    app.setBookData(bookData)
                    // Chapter and section default to "1" when the push carries none, and both are
                    // parsed to Int for the preview.
                    val chapterId = extras.getString("book_promo_chapter_id") ?: "1"
                    val sectionId = extras.getString("book_promo_section_id") ?: "1"
                    val intent = Intent(this, BookPreviewActivity::class.java)
                    intent.putExtra("ChapterId", chapterId.toInt())
                    intent.putExtra("SectionId", sectionId.toInt())
                    intent.putExtra("IS_BOOK_PROMO", true)
                    startActivity(intent)
                }
            }
        } else {
            //For normal.
            if (app.canRatingNowShown()) {
                // The three lambdas go to setDialog in order: the first opens this app's store
                // listing and marks the user as rated, the second resets the play counter, the
                // third records a refusal.
                val rnd = RateNowDialog(this)
                rnd.show()
                rnd.setDialog({
                    openPlayStore(this, packageName)
                    app.setUserRated()
                }, {
                    app.resetTotalTimesPlayed()
                }, {
                    app.setUserDenied()
                })
            }
        }

        // The bookmark-reset message is shown only to users who have bookmarks, but
        // setBookmarkResetInformed is called either way, so the check is made once per install.
        if (!sharedPreferences.contains("IS_BOOKMARK_RESET_SHOWN")) {
            if (app.bookmarks.isNotEmpty()) {
                //To inform the update.
                val userNotification = resources.getString(R.string.bookmark_reset_user_text)
                showMessageDialog(this, "Sorry", userNotification)
            }
            app.setBookmarkResetInformed()
        }
        // Only the plain launch (none of the four string extras below) checks the downloaded
        // images; the shortcut extras skip that check.
        val imgsDownloaded = sharedPreferences.getBoolean("IS_IMAGES_DOWNLOADED", false)
        if (intent.getStringExtra("last_read") != null) {
            openLastReadBook()
        } else if (intent.getStringExtra("DOWNLOAD_IMAGES") != null) {
            showDownloadPermissionDialog()
        } else if (intent.getStringExtra("open_store") != null) {
            // Stay on the store.
        } else if (intent.getStringExtra("book_marks") != null) {
            val intent = Intent(this, BookmarkActivity::class.java)
            startActivity(intent)
        } else {
            if (imgsDownloaded) {
                // For example, the flag is true but the user emptied the content folder: the
                // listing is empty, so imgsDeletedManually is set and the download is offered
                // again with the "deleted" title.
                val dir = File(getExternalFilesDir(resources.getString(R.string.apps_content_folder))!!.absolutePath)
                if (dir.list()!!.isNotEmpty()) {
                    app.setContentPath("${dir.absolutePath}/")
                    app.setImgsExist(true)
                    app.setImagesDownloaded()
                } else {
                    imgsDeletedManually = true
                    showDownloadPermissionDialog()
                }
            } else {
                showDownloadPermissionDialog()
            }
        }
    }

    /**
     * Not cancelable, so the user must pick DOWNLOAD or CANCEL; CANCEL only dismisses, and the
     * prompt returns on the next plain launch while the images are still missing.
     */
    private fun showDownloadPermissionDialog() {
        val customDialog = CustomDialog(this)
        customDialog.setCancelable(false)
        customDialog.show()
        customDialog.setDialog(if (imgsDeletedManually) "Course Content Got Deleted" else "Course Content Images",
                "The app needs the course images to be downloaded from Server, this will help you to reade the app with images. " +
                        "You can choose to download the images or ignore it. The total size of the zip file is ${resources.getString(R.string.total_size_zipped)} for downloading it. After downloading, it needs ${resources.getString(R.string.total_size_unzipped)} space in your SD card to store it.",
                Pair("DOWNLOAD") {
                    getPermissionToDownloadImages()
                }, Pair("CANCEL") {
            customDialog.dismiss()
        })
    }

    private fun getPermissionToDownloadImages() {
        // Below API 19 the download starts directly; from API 19 the write permission is checked
        // first, and when it is missing the answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            if (permissionGranted) {
                startImgsDownloadTask()
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        permissionDownloadRequest)
            }
        } else {
            startImgsDownloadTask()
        }
    }

    private fun startImgsDownloadTask() {
        // The folder is app-specific external storage, created when it does not exist yet.
        val dir = getExternalFilesDir(resources.getString(R.string.apps_content_folder))
        if (!dir!!.exists()) {
            dir.mkdirs()
        }
        val zipFilePath = dir.absolutePath
        // The zip is saved into the same folder that becomes the content path once the download
        // succeeds; the last argument is passed as the size parameter.
        downloadAssets("https://books-cdn.example/books/store/english/IndiaHistoryEnImages.zip", "IndiaHistoryEnImages.zip", zipFilePath, 49693711)
    }

    /**
     * Builds and shows the progress dialog on the UI thread. Each listener callback posts back
     * with runOnUiThread before touching the dialog. Success dismisses it, reports, records the
     * content path and then runs handler; failure dismisses it, reports, removes the folder and
     * then runs failHandler. Both handlers default to null, and startImgsDownloadTask passes
     * neither.
     */
    private fun downloadAssets(url: String, file: String, zipFilePath: String, size: Int, failHandler: (() -> Unit)? = null, handler: (() -> Unit)? = null) {
        runOnUiThread {
            val progressDialog = ProgressBarDialog(this)
            progressDialog.show()
            progressDialog.setDialog(resources.getString(R.string.please_wait), resources.getString(R.string.images_downloading_message))
            progressDialog.setProgress(0)
            ZipFileDownloader(this, file, zipFilePath, size, object : ZipFileDownloaderListener {
                override fun updateUI(percentage: Int) {
                    runOnUiThread {
                        progressDialog.setProgress(percentage)
                    }
                }

                override fun fileDownloadSuccess() {
                    runOnUiThread {
                        progressDialog.dismiss()
                        showMessageDialog(this@LaunchActivity, resources.getString(R.string.download_finished), resources.getString(R.string.assets_downloaded_message))
                        // Records the path only if the folder now lists at least one entry.
                        setContentPath(zipFilePath)
                        handler?.invoke()
                    }
                }

                override fun fileDownloadFailed(message: String) {
                    runOnUiThread {
                        progressDialog.dismiss()
                        showMessageDialog(this@LaunchActivity, resources.getString(R.string.download_failed), resources.getString(R.string.check_internet_message))
                        // The task has ended, so the folder can go; delete() removes it only when
                        // it is empty.
                        File(zipFilePath).delete()
                        failHandler?.invoke()
                    }
                }
            }, false).execute(url)
        }
    }

    /**
     * Public entry that marks images as present. An empty folder leaves the content path, the
     * image flag and the downloaded preference untouched.
     */
    fun setContentPath(zipFilePath: String) {
        val dir = File(zipFilePath)
        if (dir.list()!!.isNotEmpty()) {
            app.setContentPath("${dir.absolutePath}/")
            app.setImgsExist(true)
            app.setImagesDownloaded()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionDownloadRequest) {
            // grantResults can be empty when the request is interrupted, so it is checked for size
            // before index 0 is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImgsDownloadTask()
            } else {
                showMessageDialog(this, "Course Images Download!", "Please grant the permission to download the course images for better reading experience!")
            }
        }
    }

    private fun receiveDeviceFCMToken() {
        // The token is requested on every launch, but the topic subscriptions and the stored token
        // happen only while no token is stored yet.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.d("WHILOGS_DEVICE_TOKEN", "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result
            val deviceFCMToken = app.getFCMDeviceToken()
            if (deviceFCMToken.isEmpty()) {
                Firebase.messaging.subscribeToTopic("EnglishReaderV1")
                Firebase.messaging.subscribeToTopic("IndianHistoryEnglish")
                Log.d("WHILOGS_DEVICE_TOKEN", "device token received")
                app.setFCMDeviceToken(token.toString())
            }
        }
    }

    private fun startNotificationReceiver() {
        val myIntent = Intent(this, NotificationReceiver::class.java)
        // FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists. The null
        // check therefore tells whether the alarm was already scheduled, and matching depends on
        // the same intent and request code 0 used below.
        var pendingIntent = PendingIntent.getBroadcast(this,
                0,
                myIntent,
                PendingIntent.FLAG_NO_CREATE)
        if (pendingIntent == null) {
            val receiver = ComponentName(this, NotificationReceiver::class.java)
            // Enables the receiver component so it can get the alarm broadcast; DONT_KILL_APP
            // keeps the running app alive through the change.
            packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            // The first run is due at once (elapsedRealtime()), then one every hour. Because the
            // repeat is inexact, the system may shift each run to batch it with other alarms.
            val interval = AlarmManager.INTERVAL_HOUR
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            pendingIntent = PendingIntent.getBroadcast(this,
                    0,
                    myIntent,
                    0)
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(),
                    interval,
                    pendingIntent)
        }
    }

    /**
     * Ads may have been removed while another screen was open. hasBookDownloaded is cleared before
     * the refresh, so each download triggers one rebuild of the tabs.
     */
    override fun onResume() {
        super.onResume()
        if (app.adsRemoved) {
            removeAdsBanner()
        }
        if (app.hasBookDownloaded) {
            app.hasBookDownloaded = false
            refreshStoreList()
        }
    }

    override fun onDestroy() {
        // Billing is prepared only when ads were not removed at launch, so the client may never
        // have been assigned.
        if (::billingClient.isInitialized) {
            billingClient.endConnection()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // With ads present, the exit dialog is shown, and its callback calls the superclass back
        // handler to leave. Without the dialog, back behaves normally.
        if (!app.adsRemoved && exitDialog != null) {
            exitDialog!!.show()
            exitDialog!!.setDialog {
                super@LaunchActivity.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_bar_menus, menu)
        return true
    }

    private fun rateNow() {
        openPlayStore(this, packageName)
    }

    private fun mailNow() {
        // Launch only mail apps.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@reader.example", null))
        // Subject is built from the app_name string, and the body holds a fixed greeting.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Reg: " + resources.getString(R.string.app_name) + " - Suggestions")
        intent.putExtra(Intent.EXTRA_TEXT, "Hi Alex, \n")
        startActivity(intent)
    }

    private fun moreApps() {
        openPlayStoreChannel(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_rate_app -> {
                rateNow()
            }
            R.id.action_more_apps -> {
                moreApps()
            }
            R.id.action_bookmark -> {
                val intent = Intent(this, BookmarkActivity::class.java)
                startActivity(intent)
            }
            R.id.action_mail -> {
                mailNow()
            }
            R.id.action_facebook -> {
                val facebookPageId = "examplereaderpage"
                var facebookUrl = "https://www.facebook.com/$facebookPageId"
                val facebookIntent = Intent(Intent.ACTION_VIEW)
                try {
                    // When the looked-up package is installed and enabled, the page URL is wrapped
                    // in that app's own scheme to open there. When it is missing,
                    // NameNotFoundException is ignored and the plain web URL goes to whatever
                    // handles it.
                    val applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0)
                    if (applicationInfo.enabled) {
                        facebookUrl = "fb://facewebmodal/f?href=$facebookUrl"
                    }
                } catch (ignored: PackageManager.NameNotFoundException) {
                }
                facebookIntent.data = Uri.parse(facebookUrl)
                startActivity(facebookIntent)
            }
            R.id.action_search -> {
                val searchDialog = SearchDialog(this)
                searchDialog.show()
                searchDialog.setDialog { searchWord ->
                    val intent = Intent(this, StoreSearchActivity::class.java)
                    intent.putExtra("KEYWORD", searchWord)
                    startActivity(intent)
                }
            }
            R.id.action_last_read -> {
                openLastReadBook()
            }
            R.id.action_help -> {
                val hal = HelpUsDialog(this)
                hal.show()
                hal.setDialog({
                    rateNow()
                }, {
                    mailNow()
                }, {
                    moreApps()
                })
            }
        }

        // Each branch falls through to the superclass, and its result is returned rather than a
        // fixed true.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Two-step update. First the version text is fetched and parsed with toIntOrNull, so a body
     * like "abc" yields null and nothing happens. Only a number above storeVersionNo, e.g. stored
     * 3 and remote "4", fetches the full catalogue. That catalogue is written to
     * filesDir/store-en.json, where loadBooks and the promo branch look first. The stored version
     * is updated after the write, and the user is then prompted.
     */
    private fun fetchStoreJSON() {
        val handler = fun(success: Boolean, responseCode: Int, response: String?) {
            if (success && responseCode == 200 && response != null) {
                val versionNo = response.toIntOrNull()
                if (versionNo != null) {
                    if (app.storeVersionNo < versionNo) {
                        val handler = fun(success: Boolean, responseCode: Int, response: JSONObject?, responseArray: JSONArray?) {
                            if (success && responseCode == 200 && response != null) {
                                val storeFile = File(filesDir.absolutePath, "store-en.json")
                                FileOutputStream(storeFile).use { stream ->
                                    stream.write(response.toString().toByteArray())
                                }
                                app.storeVersionNo = versionNo
                                newStoreFileFound(response)
                            }
                        }
                        httpGetJSON(this, "https://books-cdn.example/books/store/english/store-en.json", handler)
                    }
                }
            }
        }
        // The version request is started on the UI thread and only while the device reports being
        // online; offline launches keep the current catalogue.
        runOnUiThread {
            if (app.isDeviceOnline()) {
                HTTPManager.getText(this, "https://books-cdn.example/books/store/english/book_store_en_version.txt", handler)
            }
        }
    }

    /**
     * The dialog cannot be cancelled, and the new catalogue is loaded into the app only when the
     * user presses OK.
     */
    fun newStoreFileFound(data: JSONObject) {
        runOnUiThread {
            val dialog = CustomDialog(this)
            dialog.setCancelable(false)
            dialog.show()
            dialog.setDialog("New books!..", "We have found new books in the store, refreshing the store",
                    Pair("OK") {
                        updateStore(data)
                    })
        }
    }

    /**
     * Loads the parsed catalogue into app.storeData first, because refreshStoreList builds its
     * tabs from that data.
     */
    fun updateStore(data: JSONObject) {
        app.loadStoreJSON(data)
        refreshStoreList()
    }

    /**
     * One fragment is created per category index in app.storeData, and the pager adapter is
     * replaced with them. The old mediator is detached before a new one attaches, so the tabs are
     * bound once. currentItem defaults to 0, so each refresh returns to the first tab.
     */
    private fun refreshStoreList(currentItem: Int = 0) {
        var categoryFragments = arrayOf<CategoryFragment>()
        for (i in app.storeData.categories.indices) {
            val fragment = CategoryFragment.newInstance(i)
            categoryFragments += fragment
        }
        runOnUiThread {
            val adapter = object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int = categoryFragments.size
                override fun createFragment(position: Int): Fragment = categoryFragments[position]
            }
            book_launch_viewpager.adapter = adapter
            tabLayoutMediator?.detach()
            tabLayoutMediator = TabLayoutMediator(tabLayout, book_launch_viewpager, true, false) { tab, position ->
                tab.text = app.storeData.categories[position].title
            }.apply { attach() }
            book_launch_viewpager.currentItem = currentItem
        }
    }

    private fun openLastReadBook() {
        val sharedPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // -1 marks that no book was ever read; the other keys fall back to section 1, chapter 1,
        // page 0, font size 2 and the remaining defaults below.
        val bookId = sharedPref.getInt("LastReadBookId", -1)
        if (bookId == -1) {
            showMessageDialog(this, "No last read page", "You didn't read any book from this app.")
        } else {
            app.setBookData(bookId)
            val intent = Intent(this, BookReaderActivity::class.java)
            intent.putExtra("BookId", bookId)
            intent.putExtra("SectionId", sharedPref.getInt("LastReadSectionId", 1))
            intent.putExtra("ChapterId", sharedPref.getInt("LastReadChapterId", 1))
            intent.putExtra("PageId", sharedPref.getInt("LastReadPageId", 0))
            intent.putExtra("FontSize", sharedPref.getInt("LastReadFontSize", 2))
            intent.putExtra("FontFace", sharedPref.getInt("LastReadFontFace", 0))
            intent.putExtra("BackgroundId", sharedPref.getInt("LastReadBackground", 0))
            intent.putExtra("ScreenOrientation", sharedPref.getBoolean("LastReadOrientation", false))
            startActivity(intent)
        }
    }

    private fun prepareBilling() {
        // Listener for new purchase updates. Each purchase in PURCHASED state removes the ads, and
        // an unacknowledged one is then acknowledged with its token, with the result only logged.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                for (purchase in list) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        app.setAdsRemoved()
                        removeAdsBanner()
                        if (!purchase.isAcknowledged) {
                            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                            billingClient.acknowledgePurchase(params) { billingResult ->
                                Log.d("WHILOGS", "billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}")
                            }
                        }
                    }
                }
            }
        }.build()
        // Once setup succeeds, both current purchases and purchase history are searched for the
        // iapp_id product, and a match removes the ads. Either query may call setAdsRemoved again
        // for the same purchase.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, list ->
                        list.forEach { purchase ->
                            purchase.skus.forEach { sku ->
                                if (sku == resources.getString(R.string.iapp_id)) {
                                    app.setAdsRemoved()
                                    removeAdsBanner()
                                }
                            }
                        }
                    }
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { billingResultPurchaseHistoryResult, list: MutableList<PurchaseHistoryRecord>? ->
                        if (billingResultPurchaseHistoryResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                            list.forEach { purchaseHistoryRecord ->
                                purchaseHistoryRecord.skus.forEach { sku ->
                                    if (sku == resources.getString(R.string.iapp_id)) {
                                        app.setAdsRemoved()
                                        removeAdsBanner()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Hides the activity's banner, takes the native ad out of the exit dialog when one exists, and
     * hides the remove-ads banner in each attached category fragment.
     */
    private fun removeAdsBanner() {
        book_launch_ad_banner.visibility = View.GONE
        if (exitDialog != null) {
            exitDialog!!.removeNativeAd()
        }
        hideRemoveAdsBanner()
    }

    private fun hideRemoveAdsBanner() {
        runOnUiThread {
            // Only fragments currently held by the fragment manager are told to hide their banner.
            for (fragment in supportFragmentManager.fragments) {
                if (fragment is CategoryFragment) {
                    fragment.hideRemoveAdBanner()
                }
            }
        }
    }

    private fun prepareNativeAds() {
        exitDialog = ExitDialog(this)
        exitDialog!!.refreshNativeAd()
    }

    /**
     * Reads the whole catalogue on the calling thread, preferring the downloaded copy in filesDir.
     * The parsing and tab building are posted to the main looper so they run after onCreate has
     * set up the views.
     */
    private fun loadBooks() {
        val jsonText: String = if (app.hasLocalAssetFile(filesDir.absolutePath, "store-en.json")) {
            FileInputStream("${filesDir.absolutePath}/store-en.json")
        } else {
            assets.open("store-en.json")
        }.bufferedReader().use { it.readText() }

        Handler(Looper.getMainLooper()).post {
            val data = JSONObject(jsonText)
            updateStore(data)
        }
    }

    /**
     * Entries that are not BookData are ignored. A book on the shelf opens in the reader and any
     * other book opens in the preview, and saved bookmark values are added to the intent when the
     * shelf has them.
     */
    override fun bookClicked(category: CategoryData, position: Int) {
        val pageData = category.pageData[position]
        if (pageData !is BookData) {
            return
        }
        app.setBookData(pageData)
        val c = if (app.getShelfBookIds().contains(pageData.id)) {
            BookReaderActivity::class.java
        } else BookPreviewActivity::class.java
        val intent = Intent(this, c)
        val bookmark = app.getShelfBooks().find { e ->
            e.bookId == pageData.id
        }
        bookmark?.setValuesToIntent(intent)
        startActivity(intent)
    }

    /**
     * Opens the store listing for the promoted app id as given, without the trim used in the
     * onCreate promo path.
     */
    override fun promoClicked(appId: String) {
        openPlayStore(this, appId)
    }
}
