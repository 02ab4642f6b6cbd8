/*
 * Presents a book one page at a time, turning pages by swipe or tap and moving across chapter and
 * section boundaries. onCreate takes the reading position and display settings from the launching
 * intent, falling back to shared preferences, then measures the screen and wires touch handling.
 * initPage sizes the fonts, fills the navigation drawer, loads the BookMeta, builds a
 * RenderingEngine and parses the current chapter with BookParser. Parsed pages go into the two
 * PaperView children of a ViewAnimator, which take turns on each page turn. When ads are not
 * removed, an interstitial loads in parallel and can appear before a chapter is shown; after the
 * first page, another one appears only once a 250-second timer has re-armed. The position and
 * settings are written back to shared preferences on create, pause and back press.
 */
package com.sylanix.apps.en.india.history

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.en.india.history.data.BookMeta
import com.sylanix.apps.en.india.history.dialog.CustomDialog
import com.sylanix.apps.en.india.history.dialog.HelpUsDialog
import com.sylanix.apps.en.india.history.dialog.ProgressBarDialog
import com.sylanix.apps.en.india.history.dialog.ReadSettingsDialog
import com.sylanix.apps.en.india.history.dialog.SearchDialog
import com.sylanix.apps.en.india.history.dialog.TourDialog
import com.sylanix.apps.en.india.history.reader.data.ChapterVO
import com.sylanix.apps.en.india.history.reader.data.PageVO
import com.sylanix.apps.en.india.history.reader.utils.BookParser
import com.sylanix.apps.en.india.history.reader.utils.RenderingEngine
import com.sylanix.apps.en.india.history.util.ZipFileDownloader
import com.sylanix.apps.en.india.history.util.ZipFileDownloaderListener
import com.sylanix.apps.en.india.history.view.NavMenuAdapter
import com.sylanix.apps.en.india.history.view.PaperView

import java.io.File
import java.io.FileInputStream

import kotlin.math.abs

class BookReaderActivity : AppCompatActivity() {
    /**
     * The reading position uses mixed bases: sectionId and chapterId are 1-based (looked up as
     * sections[sectionId - 1] and expandGroup(sectionId - 1)), while pageId is a 0-based index
     * into chapter.pages.
     */
    private var bookId = 0
    private var sectionId = 1
    private var chapterId = 1
    private var pageId = 0
    /**
     * Index into the five sizes in setFontMetrics (0 to 4); any other value falls back to the
     * medium size.
     */
    private var currentFontSize = 0
    /**
     * Index used by setFontFace: 0, 1 or 2; other values leave the paint's typeface unchanged.
     */
    private var currentFontFace = 0
    /**
     * Index used by setReaderMode (0 to 6) and by PageLayout.of; other values apply no layout at
     * all.
     */
    private var currentBackground = 0
    private var currentOrientation = false // false(vertical) - true(Horizontal)

    private var firebaseAnalytics: FirebaseAnalytics? = null
    private lateinit var app: ReaderApplication
    private var navMenuAdapter: NavMenuAdapter? = null
    private lateinit var engine: RenderingEngine
    private var settingDialog: ReadSettingsDialog? = null
    /**
     * Brightness on a 0 to 255 scale. 0 means not read yet, so displayReadingToolsUI then loads
     * the system value, which is -1 when the setting is absent.
     */
    private var brightnessProgress = 0
    /**
     * Loaded in initPage and read by navigation, the drawer and bookmarks. rightClicked and
     * leftClicked do nothing while it is null.
     */
    private var bookMeta: BookMeta? = null
    /**
     * Replaced on each successful parse in initializeChapter. It stays null until the first parse
     * succeeds, and a failed parse keeps the previous chapter.
     */
    private var chapter: ChapterVO? = null
    private var billingClient: BillingClient? = null
    private var interstitialAd: InterstitialAd? = null

    // Book Dimensions
    private var titleFontSize = 0f
    private var headerFontSize = 0f
    private var physicalFontSize = 0f
    private var pageHeadingFontSize = 0f
    private var lineSpacing = 0f
    private var screenHeight = 0f
    private var screenWidth = 0f
    /**
     * Measured once in onCreate, in pixels. The height has the status bar subtracted when
     * getNotchDisplayHeight reports one. setDisplayMetrics maps these onto screenWidth and
     * screenHeight for the current orientation.
     */
    private var actualScreenHeight = 0
    private var actualScreenWidth = 0
    private lateinit var paint: Paint

    // Used for swipe and touch detection
    private var scrollThreshold = 0f
    private var touchThreshold = 0f
    /**
     * x of the last ACTION_DOWN. It is used both for the swipe distance and for choosing the left
     * or right half on a medium-length drag.
     */
    private var mDownX = 1f

    // UI Flips
    private var isMenuShown = false
    private var isLoadingLayout = false
    /**
     * -1 means no group expansion has been recorded yet, so the first expansion collapses nothing.
     */
    private var lastExpandedPosition = -1

    // Page Flips
    private var isSetCurrentPageToLastPage = false
    /**
     * True only until the first page is displayed, so that the pageId from the intent or
     * preferences survives the first chapter load. Later loads set pageId to 0, or to the last
     * page when isSetCurrentPageToLastPage is set.
     */
    private var isPageInitiatedFromIntent = false

    // Ad
    private var pageLoaded = false
    /**
     * Becomes true in displayPageContent. Until then, the parsed chapter and the ad load meet in
     * handleFirstTimeLoading; after it, initializeChapter decides from adTimerOver.
     */
    private var firstPageLoaded = false
    /**
     * True from prepareAds until the load callback fires. It holds back the first page until the
     * ad request has either succeeded or failed.
     */
    private var adLoadingInProgress = false
    private var adTimerHandler: Handler? = null
    private var adTimerRunnable: Runnable? = null
    /**
     * True when a new ad may be shown on the next chapter load. showAd clears it, and prepareAds
     * sets it again when the timer fires.
     */
    private var adTimerOver: Boolean = true

    /**
     * Setup order matters: the screen is measured before setDisplayMetrics, and the paint exists
     * before initPage. The engine and chapter are only built in initPage, which runs at once or
     * after the tour dialog closes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_book_reader)

        app = this.application as ReaderApplication

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        paint = Paint()
        paint.isAntiAlias = true

        val sharedPref = getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)

        hideSystemNavigationBar(this)

        // Example: a 1080 x 2400 window with an 80 px status bar that exceeds dpToPixel(24f) gives
        // actualScreenHeight 2320; a shorter status bar leaves 2400.
        actualScreenHeight = getWidthHeight().second - getNotchDisplayHeight()
        actualScreenWidth = getWidthHeight().first

        // Each intent extra wins over the stored value; the stored value wins over the hard
        // default. For example, with no "PageId" extra and a saved LastReadPageId of 7, pageId
        // becomes 7.
        bookId = intent.getIntExtra("BookId", sharedPref.getInt("LastReadBookId", 8001))
        sectionId = intent.getIntExtra("SectionId", sharedPref.getInt("LastReadSectionId", 1))
        chapterId = intent.getIntExtra("ChapterId", sharedPref.getInt("LastReadChapterId", 1))
        pageId = intent.getIntExtra("PageId", sharedPref.getInt("LastReadPageId", 0))
        currentBackground = intent.getIntExtra("BackgroundId", sharedPref.getInt("LastReadBackground", 1))
        currentFontSize = intent.getIntExtra("FontSize", sharedPref.getInt("LastReadFontSize", 2))
        currentFontFace = intent.getIntExtra("FontFace", sharedPref.getInt("LastReadFontFace", 0))
        currentOrientation = intent.getBooleanExtra("ScreenOrientation", sharedPref.getBoolean("LastReadOrientation", false))

        // Writes the resolved position and settings at once, so the shelf entry and the last-read
        // keys reflect this book even before any page turn or pause.
        savePagePreferences()

        currentOrientation = intent.getBooleanExtra("ScreenOrientation", false)

        // setDisplayMetrics sets requestedOrientation and the swipe thresholds, which the touch
        // listener below relies on.
        setDisplayMetrics()

        isMenuShown = false
        isSetCurrentPageToLastPage = false
        // Keeps the incoming pageId for the first chapter load instead of resetting it to 0.
        isPageInitiatedFromIntent = true

        val mDrawerToggle = ActionBarDrawerToggle(this, findViewById(R.id.drawerLayout), R.string.app_name, R.string.app_name)

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(mDrawerToggle)

        val animator = findViewById<ViewAnimator>(R.id.pageAnimator)

        // Touch handling for the page area: only DOWN and UP/CANCEL matter, and the handler always
        // returns true, so the animator consumes every event. The horizontal distance from DOWN to
        // UP, positive when the finger moved left, goes to handleTouchEvent.
        animator.setOnTouchListener { _, event ->
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    mDownX = event.x
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    val diffInXSwipe = mDownX - event.x
                    handleTouchEvent(diffInXSwipe)
                }
            }

            true
        }

        // Ads are set up only when not removed at creation. In that case adTimerHandler and
        // adTimerRunnable stay null, and showAd is reached only through the adsRemoved branches,
        // which display the page directly.
        if(!app.adsRemoved) {
            prepareAds()

            adTimerHandler = Handler(Looper.getMainLooper())

            // Fires 250 seconds after each showAd. If ads were removed in the meantime, it leaves
            // adTimerOver false and cancels itself; otherwise prepareAds loads a fresh
            // interstitial and re-arms adTimerOver.
            adTimerRunnable = Runnable {
                if(app.adsRemoved) {
                    adTimerOver = false
                    if (adTimerHandler != null) {
                        adTimerHandler!!.removeCallbacks(adTimerRunnable!!)
                    }
                }
                else {
                    prepareAds()
                }
            }
        }

        // On later visits, the menu slides in and hides itself 2000 ms after appearing, and the
        // page loads at once. On the first visit, the menu stays up while TourDialog shows, and
        // the page only loads once the dialog's handler runs.
        if(app.hasUserShownGestureHelp()) {
            showMenu(0, true)
            initPage()
        }
        else {
            app.userHasShownGestureHelp()
            showMenu(0, false)
            val tourDialog = TourDialog(this)
            tourDialog.show()
            tourDialog.setDialog {
                hideMenu(1)
                initPage()
            }
        }
    }

    /**
     * While the loading layout is visible, the pending interstitial is dropped before leaving. The
     * position is saved before the activity finishes.
     */
    override fun onBackPressed() {
        if(isLoadingLayout) {
            interstitialAd = null
        }
        savePagePreferences()
        super.onBackPressed()
    }

    override fun onPause() {
        savePagePreferences()
        super.onPause()
    }

    /**
     * Cancels a pending ad timer so the runnable does not fire after the activity is destroyed.
     */
    override fun onDestroy() {
        adTimerRunnable?.let { adTimerHandler?.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Order is required. Font metrics and face must be set before the engine is built, because
     * RenderingEngine takes the sizes and paint at construction. bookMeta is assigned after
     * prepareNavDrawer only posts its work, so the posted block finds it set.
     */
    private fun initPage() {
        setFontMetrics()
        setFontFace()
        prepareNavDrawer()
        bookMeta = app.loadBookMeta(bookId)

        initialiseEngine()
        initializeChapter()
    }

    /**
     * Text width is 94% and the left margin 2% of screenWidth; for example, 1080 px gives 1015.2
     * and 21.6. The engine must be rebuilt whenever font sizes or orientation change.
     */
    private fun initialiseEngine() {
        engine = RenderingEngine(paint, lineSpacing, titleFontSize, headerFontSize, physicalFontSize,
                pageHeadingFontSize, screenWidth * 0.94f, Color.BLACK, Color.GRAY, screenWidth * 0.02f, 0f, true)
        findViewById<PaperView>(R.id.leftPage).setEngine(engine)
        findViewById<PaperView>(R.id.rightPage).setEngine(engine)
        // Must follow the engine assignment, because setLayout calls engine.setFontColor on the
        // lateinit engine.
        setReaderMode()
    }

    /**
     * Shows the loading layout, then defers the parse to a later main-thread message, so the
     * visibility change is queued before the parse blocks the thread. The outcome then takes one
     * of three routes: direct display, an ad, or waiting for the first ad load.
     */
    private fun initializeChapter() {
        runOnUiThread {
            showLoadingView()
            pageLoaded = false
            Handler(Looper.getMainLooper()).post {
                // bookId 8001 reads "section<N>.bml" by bare name with images under
                // app.imageContentPath. Any other book reads filesDir/<bookId>/section<N>.bml with
                // an empty image path.
                val bookPath = if (8001 == bookId) "section" + sectionId + ".bml" else filesDir.absolutePath + "/" + bookId + "/section" + sectionId + ".bml"
                val imagePath = if (8001 == bookId) app.imageContentPath + "/" else ""
                val parser = BookParser(bookPath, imagePath, assets)
                // Pages are laid out in 94% of the width and 96% of the height. If the result is
                // null, nothing further happens here and the loading layout stays visible.
                val loadedChapter = parser.loadChapter((8001 == bookId), chapterId, paint, screenWidth * 0.94f, screenHeight * 0.96f, pageHeadingFontSize, titleFontSize, headerFontSize, physicalFontSize, lineSpacing)
                if (loadedChapter != null) {
                    chapter = loadedChapter
                    pageLoaded = true
                    // Routing: with ads removed, the page shows at once. After the first page, an
                    // ad is shown only while adTimerOver is true. Before the first page,
                    // handleFirstTimeLoading waits for the ad request to finish.
                    when {
                        app.adsRemoved -> {
                            displayPageContent()
                        }
                        firstPageLoaded -> {
                            when(adTimerOver){
                                true -> showAd()
                                else -> displayPageContent()
                            }
                        }
                        else -> {
                            handleFirstTimeLoading()
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the drawer setup to the main looper and returns post's Boolean. The posted block runs
     * after initPage has assigned bookMeta, which it dereferences with !!.
     */
    private fun prepareNavDrawer(): Boolean =
        Handler(Looper.getMainLooper()).post {

            // The adapter gets the current section and chapter, so the active entry can be
            // highlighted; expandGroup opens the current section's group.
            navMenuAdapter = NavMenuAdapter(this, bookMeta!!, sectionId, chapterId)
            findViewById<ExpandableListView>(R.id.navDrawerList).setAdapter(navMenuAdapter)
            findViewById<ExpandableListView>(R.id.navDrawerList).expandGroup(sectionId - 1)

            // A child tap turns list positions into 1-based ids (group 0, child 2 gives section 1,
            // chapter 3) and reloads the chapter. Returning false leaves the click unhandled for
            // the list.
            findViewById<ExpandableListView>(R.id.navDrawerList).setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
                sectionId = groupPosition + 1
                chapterId = childPosition + 1
                initializeChapter()

                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()

                navMenuAdapter?.setSectionId(sectionId)
                navMenuAdapter?.setChapterId(chapterId)
                navMenuAdapter?.notifyDataSetChanged()
                false
            }

            // Keeps at most one section group expanded by collapsing the previously recorded
            // group.
            findViewById<ExpandableListView>(R.id.navDrawerList).setOnGroupExpandListener { groupPosition ->
                if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                    findViewById<ExpandableListView>(R.id.navDrawerList).collapseGroup(lastExpandedPosition)
                }
                lastExpandedPosition = groupPosition
            }

            // Header and footer views are added each time this block runs, so repeated initPage
            // calls add them again.
            findViewById<ExpandableListView>(R.id.navDrawerList).addHeaderView(layoutInflater.inflate(R.layout.nav_menu_header, null))
            findViewById<ExpandableListView>(R.id.navDrawerList).addFooterView(layoutInflater.inflate(R.layout.nav_menu_footer, null))

            val imageLink = "https://cdn.reader.example/books/store/english/" + bookMeta!!.id + ".png"

            showImage(imageLink, findViewById<ImageView>(R.id.navDrawerImg))

            findViewById<TextView>(R.id.navDrawerTitleTxt).text = bookMeta!!.title

            // The published text is only set when the application has bookData; otherwise the
            // field keeps its layout value.
            val bookData = app.bookData
            if (bookData != null) {
                findViewById<TextView>(R.id.navDrawerYearTxt).text = bookData.published
            }

            prepareMenus()
        }

    private fun prepareMenus() {
        // For bookId 8001, the font download entry is hidden and the image download entry shown.
        // Other books keep the layout's visibility.
        if (bookId == 8001) {
            findViewById<TextView>(R.id.navMenuDownloadFonts).visibility = View.GONE
            findViewById<TextView>(R.id.navDownloadCourseImages).visibility = View.VISIBLE
        }

        // Toggles the left drawer: it closes if open and opens otherwise.
        findViewById<ImageView>(R.id.readerMenuNavDrawer).setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT))
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            else findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
        }

        findViewById<TextView>(R.id.navMenuHelp).setOnClickListener {
            val helpDialog = HelpUsDialog(this)
            helpDialog.show()
            helpDialog.setDialog({
            }, {
            }, {
            })
        }

        findViewById<TextView>(R.id.navMenuReset).setOnClickListener {
            resetSettings()
        }

        findViewById<TextView>(R.id.navMenuLastRead).setOnClickListener {
            openLastReadPage()
        }

        findViewById<TextView>(R.id.navMenuBookmark).setOnClickListener {
            startActivity(Intent(this, BookmarkActivity::class.java))
        }

        findViewById<TextView>(R.id.navMenuDownloadFonts).setOnClickListener {
            val url = "https://cdn.reader.example/books/aesthetics/fonts.zip"
            val zipFileName = "fonts.zip"
            downloadAssets(url, zipFileName, "", 140 * 1024)
        }

        findViewById<TextView>(R.id.navDownloadCourseImages).setOnClickListener {
            val intent = Intent(this, LaunchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("DOWNLOAD_IMAGES", "true")
            startActivity(intent)
        }

        findViewById<TextView>(R.id.navMenuDownloadThemes).setOnClickListener {
            val url = "https://cdn.reader.example/books/aesthetics/bg.zip"
            val zipFileName = "bg.zip"
            downloadAssets(url, zipFileName, "", 1730000)
        }

        findViewById<ImageView>(R.id.navMenuHome).setOnClickListener {
            val intent = Intent(this, LaunchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.navMenuRating).setOnClickListener {
            rateNow(this)
        }

        findViewById<ImageView>(R.id.navMenuMail).setOnClickListener {
            mailNow(this)
        }

        // Defaults to a web page. If the app with the named package is installed and enabled, a
        // deep-link intent replaces it. A missing package throws NameNotFoundException, which is
        // ignored, so the web intent is used.
        findViewById<ImageView>(R.id.navMenuFacebook).setOnClickListener {
            var intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplereader"))
            try {
                if (packageManager.getApplicationInfo("com.facebook.katana", 0).enabled)
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplereader"))
            } catch (ignored: PackageManager.NameNotFoundException) {
            }

            startActivity(intent)
        }

        findViewById<ImageView>(R.id.navMenuMoreApps).setOnClickListener {
            moreApps(this)
        }

        findViewById<ImageView>(R.id.readerMenuSearch).setOnClickListener {
            hideMenu(0)
            val searchDialog = SearchDialog(this)
            searchDialog.show()
            searchDialog.setDialog { }
        }

        findViewById<ImageView>(R.id.readerMenuBookmark).setOnClickListener {
            hideMenu(0)
            bookmarkPage()
        }

        // Toggles orientation: when landscape is currently requested, currentOrientation becomes
        // false (portrait); otherwise it becomes true. The metrics, engine and chapter are then
        // rebuilt for the new width.
        findViewById<ImageView>(R.id.readerMenuRotate).setOnClickListener {
            hideMenu(0)
            currentOrientation = requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            setDisplayMetrics()
            initialiseEngine()
            initializeChapter()
        }

        findViewById<ImageView>(R.id.readerMenuTools).setOnClickListener {
            hideMenu(0)
            displayReadingToolsUI()
        }
    }

    private fun rateNow(activity: BookReaderActivity) {
        openPlayStore(activity, activity.packageName)
    }

    /**
     * Opens a mail composer through ACTION_SENDTO with a mailto URI, a subject built from the app
     * name, and a preset greeting body.
     */
    private fun mailNow(activity: BookReaderActivity) {
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@reader.example", null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reg: " + activity.resources.getString(R.string.app_name) + " - Suggestions")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi Alex, \n")
        activity.startActivity(emailIntent)
    }

    private fun moreApps(activity: BookReaderActivity) {
        openPlayStoreChannel(activity)
    }

    /**
     * Leaves fullscreen and slides readerMenuBar to translationY 0 over 250 ms after the given
     * delay. With timeout, the end listener starts a hide that waits 2000 ms. isMenuShown is set
     * right away, before the animation ends.
     */
    private fun showMenu(delays: Long, timeout: Boolean) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val showAnimator = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.readerMenuBar), "translationY", 0f)
        showAnimator.startDelay = delays
        showAnimator.duration = 250
        showAnimator.start()
        showAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Hides the menu again once shown, when auto hide is requested
                if (timeout) hideMenu(2000)
            }
        })
        isMenuShown = true
    }

    /**
     * Slides the bar up by its own height over 250 ms, then restores fullscreen and hides the
     * navigation bar. isMenuShown is cleared immediately, so a tap during the animation is treated
     * as a menu-hidden tap.
     */
    fun hideMenu(delays: Long) {
        val hideAnimator = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.readerMenuBar), "translationY", (-findViewById<LinearLayout>(R.id.readerMenuBar).height).toFloat())
        hideAnimator.startDelay = delays
        hideAnimator.duration = 250
        hideAnimator.start()
        isMenuShown = false
        hideSystemNavigationBar(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    /**
     * The flag set here is what onBackPressed checks; displayPageContent and hideLoadingView clear
     * it.
     */
    private fun showLoadingView() {
        runOnUiThread {
                isLoadingLayout = true
                findViewById<ViewAnimator>(R.id.pageAnimator).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.VISIBLE
            }
    }

    private fun hideLoadingView() {
        runOnUiThread {
            isLoadingLayout = false
            findViewById<ViewAnimator>(R.id.pageAnimator).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
        }
    }

    /**
     * Returns the status bar height in pixels when it exceeds dpToPixel(24f). Otherwise it
     * returns 0, also when the dimen resource is missing.
     */
    private fun getNotchDisplayHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        var notchHeight = 0
        if (resourceId > 0) {
            notchHeight = resources.getDimensionPixelSize(resourceId)
        }
        if (notchHeight > dpToPixel(24f)) {
            return notchHeight
        }
        return 0
    }

    /**
     * Landscape swaps the stored portrait measurements: the long side becomes screenWidth. The
     * thresholds follow the width; for example, a width of 1080 gives a scroll threshold of 183.6
     * and a touch threshold of 43.2.
     */
    private fun setDisplayMetrics() {
        if (currentOrientation) {
            screenHeight = actualScreenWidth.toFloat()
            screenWidth = actualScreenHeight.toFloat()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            screenHeight = actualScreenHeight.toFloat()
            screenWidth = actualScreenWidth.toFloat()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        scrollThreshold = screenWidth * 0.17f
        touchThreshold = screenWidth * 0.04f
    }

    /**
     * From API 30 on, uses the current window bounds. Earlier levels use the default display's
     * real metrics, or the system resources' metrics when there is no display.
     */
    private fun getWidthHeight(): Pair<Int, Int> {
        val width: Int
        val height: Int

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            val windowManager: WindowManager = getSystemService(WindowManager::class.java)
            val metrics = windowManager.currentWindowMetrics
            width = metrics.bounds.width()
            height = metrics.bounds.height()

        } else {
            var displayMetrics: DisplayMetrics

            val display: Display? = windowManager.defaultDisplay

            if (display != null) {
                displayMetrics = DisplayMetrics()
                display.getRealMetrics(displayMetrics)
            } else {
                displayMetrics = Resources.getSystem().displayMetrics
            }

            width = displayMetrics.widthPixels
            height = displayMetrics.heightPixels
        }

        return Pair(width, height)
    }

    /**
     * Reads one of five size strings, parses it as dp and converts it to pixels; derived sizes
     * follow fixed ratios. For example, a string of 16 at density 2 gives 32 px body text, 21.12
     * line spacing, 48 title, 40 header and 24 page heading. A non-numeric string would make
     * toFloat throw.
     */
    private fun setFontMetrics() {
        var readerFontSize: Float = when (currentFontSize) {
            0 -> resources.getString(R.string.font_size_vsmall).toFloat()
            1 -> resources.getString(R.string.font_size_small).toFloat()
            2 -> resources.getString(R.string.font_size_medium).toFloat()
            3 -> resources.getString(R.string.font_size_large).toFloat()
            4 -> resources.getString(R.string.font_size_xlarge).toFloat()
            else -> resources.getString(R.string.font_size_medium).toFloat()
        }

        readerFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, readerFontSize, resources.displayMetrics)
        physicalFontSize = readerFontSize
        lineSpacing = 0.66f * readerFontSize
        titleFontSize = 1.5f * readerFontSize
        headerFontSize = 1.25f * readerFontSize
        pageHeadingFontSize = 0.75f * readerFontSize
    }

    /**
     * Only the paint is changed. Callers must rebuild the engine and reload the chapter, as
     * displayReadingToolsUI and resetSettings do through reloadChapter.
     */
    private fun setFontFace() {
        when (currentFontFace) {
            0 -> paint.typeface = Typeface.DEFAULT
            1 -> paint.typeface = Typeface.SERIF
            2 -> paint.typeface = Typeface.SANS_SERIF
        }
    }

    private fun refreshViews() {
        findViewById<PaperView>(R.id.leftPage).invalidate()
        findViewById<PaperView>(R.id.rightPage).invalidate()
    }

    /**
     * Gives the view the page count, a 1-based page number (pageId 0 shows as 1) and the page
     * itself. pageId must be below chapter.pages.size.
     */
    private fun setPage(page: PaperView) {
        if (chapter != null) {
            page.setTotalPages(chapter!!.pages.size)
            page.setPageIndex(pageId + 1)
            page.setPage(chapter!!.pages[pageId])
        }
    }

    /**
     * Maps the stored index to a PageLayout without refreshing the views. The caller,
     * initialiseEngine, runs before a new chapter is displayed, and displayPageContent refreshes
     * then.
     */
    private fun setReaderMode() {
        when (currentBackground) {
            0 -> setLayout(PageLayout.Day, false)
            1 -> setLayout(PageLayout.Night, false)
            2 -> setLayout(PageLayout.Sepia, false)
            3 -> setLayout(PageLayout.DarkGrey, false)
            4 -> setLayout(PageLayout.LiteGrey, false)
            5 -> setLayout(PageLayout.Green, false)
            6 -> setLayout(PageLayout.ClassicPaper, false)
        }
    }

    /**
     * Clears graphicElements on every page of the loaded chapter, then sets root and loading
     * backgrounds, loading text colour and the engine's two font colours for the chosen layout.
     */
    private fun setLayout(layout: PageLayout, refresh: Boolean) {
        if (chapter != null)
            for (page: PageVO in chapter!!.pages)
                page.graphicElements.clear()

        when (layout) {
            PageLayout.Day -> {
                findViewById<RelativeLayout>(R.id.pageRootLayout).setBackgroundColor(Color.WHITE)
                findViewById<RelativeLayout>(R.id.loadingLayout).setBackgroundColor(Color.WHITE)
                findViewById<TextView>(R.id.loadingText).setTextColor(Color.BLACK)
                engine.setFontColor(
                        Color.BLACK,
                        Color.GRAY)
            }
            PageLayout.Night -> {
                findViewById<RelativeLayout>(R.id.pageRootLayout).setBackgroundColor(Color.BLACK)
                findViewById<RelativeLayout>(R.id.loadingLayout).setBackgroundColor(Color.BLACK)
                findViewById<TextView>(R.id.loadingText).setTextColor(Color.WHITE)
                engine.setFontColor(
                        Color.WHITE,
                        Color.GRAY)
            }
            PageLayout.Sepia -> {
                findViewById<RelativeLayout>(R.id.pageRootLayout).setBackgroundColor(Color.argb(0xFF, 0xE9, 0xD8, 0xBC))
                findViewById<RelativeLayout>(R.id.loadingLayout).setBackgroundColor(Color.argb(0xFF, 0xE9, 0xD8, 0xBC))
                findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(0xFF, 0x59, 0x41, 0x2B))
                engine.setFontColor(
                        Color.argb(0xFF, 0x59, 0x41, 0x2B),
                        Color.BLACK)
            }
            PageLayout.DarkGrey -> {
                val path = filesDir.absolutePath
                // Image-based layouts need a PNG in filesDir. When it is missing, the settings
                // dialog closes and the zip is downloaded. Success calls setLayout again, which
                // now finds the file; failure falls back to Day and stores Day.value as the
                // current background.
                if (!app.hasLocalAssetFile(path, "bg_dark_grey.png")) {
                    settingDialog?.dismiss()
                    val url = "https://cdn.reader.example/books/aesthetics/bg_dark_grey.zip"
                    downloadAssets(url, "bg_dark_grey.zip", "", 396 * 1024, {
                        currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    }, {
                        setLayout(PageLayout.DarkGrey, true)
                    })
                } else {
                    findViewById<RelativeLayout>(R.id.pageRootLayout).background = getBgDrawable("bg_dark_grey.png")
                    findViewById<RelativeLayout>(R.id.loadingLayout).background = getBgDrawable("bg_dark_grey.png")
                }
                // The text colours are applied at once, even while the background download is
                // still running.
                findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(0xFF, 0x71, 0x6E, 0x6A))
                engine.setFontColor(
                        Color.argb(0xFF, 0x95, 0x93, 0x8F),
                        Color.argb(0xFF, 0x71, 0x6E, 0x6A))
            }
            PageLayout.LiteGrey -> {
                val path = filesDir.absolutePath
                if (!app.hasLocalAssetFile(path, "bg_lite_grey.png")) {
                    settingDialog?.dismiss()
                    val url = "https://cdn.reader.example/books/aesthetics/bg_lite_grey.zip"
                    downloadAssets(url, "bg_lite_grey.zip", "", 554 * 1024, {
                        currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    },{
                        setLayout(PageLayout.LiteGrey, true)
                    })
                } else {
                    findViewById<RelativeLayout>(R.id.pageRootLayout).background = getBgDrawable("bg_lite_grey.png")
                    findViewById<RelativeLayout>(R.id.loadingLayout).background = getBgDrawable("bg_lite_grey.png")
                }
                findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(0xFF, 0x77, 0x71, 0x69))
                engine.setFontColor(
                        Color.argb(0xFF, 0x35, 0x2F, 0x27),
                        Color.argb(0xFF, 0x77, 0x71, 0x69))
            }
            PageLayout.Green -> {
                val path = filesDir.absolutePath
                if (!app.hasLocalAssetFile(path, "bg_green.png")) {
                    settingDialog?.dismiss()
                    val url = "https://cdn.reader.example/books/aesthetics/bg_green.zip"
                    downloadAssets(url, "bg_green.zip", "", 325 * 1024, {
                        currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    }, {
                        setLayout(PageLayout.Green, true)
                    })
                } else {
                    findViewById<RelativeLayout>(R.id.pageRootLayout).background = getBgDrawable("bg_green.png")
                    findViewById<RelativeLayout>(R.id.loadingLayout).background = getBgDrawable("bg_green.png")
                }
                findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(0xFF, 0x7A, 0x87, 0x7A))
                engine.setFontColor(
                        Color.argb(0xFF, 0x2C, 0x2A, 0x2C),
                        Color.argb(0xFF, 0x7A, 0x87, 0x7A))
            }
            PageLayout.ClassicPaper -> {
                val path = filesDir.absolutePath
                if (!app.hasLocalAssetFile(path, "bg_sepia.png")) {
                    settingDialog?.dismiss()
                    val url = "https://cdn.reader.example/books/aesthetics/bg_sepia.zip"
                    downloadAssets(url, "bg_sepia.zip", "", 410 * 1024, {
                        currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    },  {
                        setLayout(PageLayout.ClassicPaper, true)
                    })
                } else {
                    findViewById<RelativeLayout>(R.id.pageRootLayout).background = getBgDrawable("bg_sepia.png")
                    findViewById<RelativeLayout>(R.id.loadingLayout).background = getBgDrawable("bg_sepia.png")
                }
                findViewById<TextView>(R.id.loadingText).setTextColor(Color.argb(0xFF, 0x45, 0x37, 0x32))
                engine.setFontColor(
                        Color.argb(0xFF, 0x45, 0x37, 0x32),
                        Color.argb(0xFF, 0x76, 0x6C, 0x5D))
            }
            else -> {
            }
        }
        if (refresh) refreshViews()
    }

    /**
     * Reads the image from filesDir. Any failure, such as a missing file, is logged and yields
     * null, which clears the view's background.
     */
    private fun getBgDrawable(imgName: String): Drawable? {
        return try {
            FileInputStream(File("${filesDir.absolutePath}/$imgName")).use { Drawable.createFromStream(it, null) }
        } catch (ex: Exception) {
            Log.e("WHILOGS", "Exception while loading the background drawable", ex)
            null
        }
    }

    private fun setPageToPaperView() {
        if (chapter != null) {

            if (!isPageInitiatedFromIntent) {
                if (isSetCurrentPageToLastPage) {
                    pageId = chapter!!.pages.size - 1
                    isSetCurrentPageToLastPage = false
                } else pageId = 0
            }

            val page: PaperView = findViewById(R.id.leftPage)
            setPage(page)

            if (findViewById<ViewAnimator>(R.id.pageAnimator).displayedChild != 0) {
                findViewById<ViewAnimator>(R.id.pageAnimator).displayedChild = ((findViewById<ViewAnimator>(R.id.pageAnimator).displayedChild + 1) % 2)
            }
            refreshViews()
        }

        if (isPageInitiatedFromIntent) {
            isPageInitiatedFromIntent = false
        }
    }

    /**
     * Three bands by distance. For example, with width 1080: a drag of 200 (more than 183.6) turns
     * by direction, positive meaning next. A drag under 43.2 is a tap that toggles the menu, or
     * does nothing while the drawer is open. A drag of 100 turns by which half the touch started
     * in.
     */
    private fun handleTouchEvent(diffInXSwipe: Float) {
        when {
            abs(diffInXSwipe) > scrollThreshold -> {
                when {
                    diffInXSwipe > 0 -> rightClicked()
                    else -> leftClicked()
                }
            }
            abs(diffInXSwipe) < touchThreshold -> {
                when {
                    findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT) -> {
                    }
                    isMenuShown -> {
                        hideMenu(0)
                    }
                    else -> showMenu(0, false)
                }
            }
            else -> {
                // Touches starting at or left of the animator's midpoint go back; touches right of
                // it go forward.
                if (mDownX <= findViewById<ViewAnimator>(R.id.pageAnimator).width * 0.5f) leftClicked()
                else rightClicked()
            }
        }
    }

    /**
     * Within a chapter, the next page is loaded into the hidden child, (displayedChild + 1) % 2,
     * then shown with the push-left animations. At the chapter's end, it advances the chapter or
     * section, or shows a toast at the book's end.
     */
    private fun rightClicked() {
        if (isMenuShown) hideMenu(0)
        if (chapter == null || bookMeta == null) return
        if (pageId < chapter!!.pages.size - 1) {
            pageId++
            val animator = findViewById<ViewAnimator>(R.id.pageAnimator)
            val index = (animator.displayedChild + 1) % 2
            setPage(animator.getChildAt(index) as PaperView)
            animator.inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in)
            animator.outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out)
            animator.displayedChild = index
        } else {
            // The end of the book is the last chapter of the last section, both counted from
            // bookMeta.sections.
            if (sectionId == bookMeta!!.sections.size && chapterId == bookMeta!!.sections[sectionId - 1].chapters.size) {
                Toast.makeText(this, "You are at end of the book", Toast.LENGTH_SHORT).show()
            } else if (chapterId < bookMeta!!.sections[sectionId - 1].chapters.size) {
                // Next chapter in the same section. initializeChapter reloads asynchronously and
                // displays page 0, because isSetCurrentPageToLastPage stays false.
                chapterId++
                pageId = 0
                initializeChapter()
                findViewById<ExpandableListView>(R.id.navDrawerList).collapseGroup(lastExpandedPosition)
                findViewById<ExpandableListView>(R.id.navDrawerList).expandGroup(sectionId - 1)
                highlightNavMenu()
            } else {
                // First chapter of the next section. The drawer group is not re-expanded on this
                // route, only the adapter highlight is updated.
                sectionId++
                chapterId = 1
                pageId = 0
                initializeChapter()
                highlightNavMenu()
            }
        }
    }

    /**
     * Mirror of rightClicked using the push-right animations. Going back across a chapter boundary
     * sets isSetCurrentPageToLastPage, so displayPageContent opens the previous chapter at its
     * final page.
     */
    private fun leftClicked() {
        if (isMenuShown) hideMenu(0)
        if (chapter == null || bookMeta == null) return
        if (pageId > 0) {
            pageId--
            val animator = findViewById<ViewAnimator>(R.id.pageAnimator)
            val index = (animator.displayedChild + 1) % 2
            setPage(animator.getChildAt(index) as PaperView)
            animator.inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in)
            animator.outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out)
            animator.displayedChild = index
        } else {
            if (sectionId == 1 && chapterId == 1) {
                Toast.makeText(this, "You are at beginning of the book", Toast.LENGTH_SHORT).show()
            } else if (chapterId == 1) {
                // The 1-based sectionId is decremented first, so the lookup uses the new section.
                // For example, moving back from section 3, chapter 1 sets chapterId to the chapter
                // count of section 2.
                sectionId--
                chapterId = bookMeta!!.sections[sectionId - 1].chapters.size
                pageId = 0
                // pageId 0 is only a placeholder; once the chapter loads, displayPageContent
                // replaces it with pages.size - 1.
                isSetCurrentPageToLastPage = true
                initializeChapter()
                findViewById<ExpandableListView>(R.id.navDrawerList).collapseGroup(lastExpandedPosition)
                findViewById<ExpandableListView>(R.id.navDrawerList).expandGroup(sectionId - 1)
                highlightNavMenu()
            } else {
                chapterId--
                pageId = 0
                isSetCurrentPageToLastPage = true
                initializeChapter()
                highlightNavMenu()
            }
        }
    }

    /**
     * Pushes the current ids into the drawer adapter and asks it to redraw, so the highlighted
     * entry follows page turns across chapters.
     */
    private fun highlightNavMenu() {
        navMenuAdapter?.setSectionId(sectionId)
        navMenuAdapter?.setChapterId(chapterId)
        navMenuAdapter?.notifyDataSetChanged()
    }

    private fun resetSettings() {
        runOnUiThread {
            val resetDialog = CustomDialog(this)
            resetDialog.show()
            resetDialog.setDialog(
                    "Reset Page Settings",
                    "Do you want to reset the settings to default?",
                    Pair("Yes") {
                        // Defaults: font size index 2 (medium), face 0, the Night background.
                        // reloadChapter rebuilds the engine, which reapplies the background.
                        currentFontSize = 2
                        currentFontFace = 0
                        currentBackground = PageLayout.Night.value
                        setFontMetrics()
                        setFontFace()
                        reloadChapter(this)
                    },
                    Pair("No") { resetDialog.dismiss() }
            )
        }
    }

    /**
     * Relaunches this activity with CLEAR_TOP, passing the values last written by
     * savePagePreferences (on create, pause or back press). The current fields are used only as
     * fallbacks for missing keys.
     */
    fun openLastReadPage() {
        runOnUiThread {
            val mainIntent = Intent(this, BookReaderActivity::class.java)
            mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val sharedPref = getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
            mainIntent.putExtra("BookId", sharedPref.getInt("LastReadBookId", bookId))
            mainIntent.putExtra("SectionId", sharedPref.getInt("LastReadSectionId", sectionId))
            mainIntent.putExtra("ChapterId", sharedPref.getInt("LastReadChapterId", chapterId))
            mainIntent.putExtra("PageId", sharedPref.getInt("LastReadPageId", pageId))
            mainIntent.putExtra("FontSize", sharedPref.getInt("LastReadFontSize", 2))
            mainIntent.putExtra("FontFace", sharedPref.getInt("LastReadFontFace", 0))
            mainIntent.putExtra("BackgroundId", sharedPref.getInt("LastReadBackground", 1))
            mainIntent.putExtra("ScreenOrientation", sharedPref.getBoolean("LastReadOrientation", false))
            startActivity(mainIntent)
        }
    }

    /**
     * Writes the last-read keys, then rebuilds "StoreShelfBooks". Entries are joined by "~~" and
     * fields by "~" in the order bookId, section, chapter, page, background, font size, font face,
     * orientation. This book's entry is replaced or appended.
     */
    private fun savePagePreferences() {
        val sharedPref = getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putInt("LastReadBookId", bookId)
        editor.putInt("LastReadSectionId", sectionId)
        editor.putInt("LastReadChapterId", chapterId)
        editor.putInt("LastReadPageId", pageId)
        editor.putInt("LastReadFontSize", currentFontSize)
        editor.putInt("LastReadFontFace", currentFontFace)
        editor.putInt("LastReadBackground", currentBackground)
        editor.putBoolean("LastReadOrientation", currentOrientation)
        editor.apply()

        val shelfBooks = sharedPref.getString("StoreShelfBooks", "")
        if (shelfBooks != null) {
            var isBookFound = false
            val newShelfBooks = StringBuffer()
            // An empty stored string splits into one empty item. It has no numeric id, so it is
            // copied as "" and the new entry is appended without a leading "~~". For example, ""
            // becomes "12~1~3~0~1~2~0~false".
            val existingBooks = shelfBooks.split("~~")
            for (existingBook in existingBooks) {
                var newBook: String
                // The id is the first "~" field. Items whose first field is not an integer are
                // kept unchanged and never match.
                val bkId = existingBook.split("~")[0].toIntOrNull()
                if (bkId != null && bkId == bookId) {
                    newBook = "" + bookId + "~" +
                            "" + sectionId + "~" +
                            "" + chapterId + "~" +
                            "" + pageId + "~" +
                            "" + currentBackground + "~" +
                            "" + currentFontSize + "~" +
                            "" + currentFontFace + "~" +
                            "" + currentOrientation
                    isBookFound = true
                } else {
                    newBook = existingBook
                }
                if (newShelfBooks.isNotEmpty()) {
                    newBook = "~~" + newBook
                }
                newShelfBooks.append(newBook)
            }

            // A book not yet on the shelf is added at the end, so shelf order follows first save.
            if (!isBookFound) {
                var newBook = "" + bookId + "~" +
                        "" + sectionId + "~" +
                        "" + chapterId + "~" +
                        "" + pageId + "~" +
                        "" + currentBackground + "~" +
                        "" + currentFontSize + "~" +
                        "" + currentFontFace + "~" +
                        "" + currentOrientation
                if (newShelfBooks.isNotEmpty()) {
                    newBook = "~~" + newBook
                }
                newShelfBooks.append(newBook)
            }

            val shelfBooksEditor = sharedPref.edit()
            shelfBooksEditor.putString("StoreShelfBooks", newShelfBooks.toString())
            shelfBooksEditor.apply()
        }
    }

    /**
     * Shows a progress dialog that is updated by ZipFileDownloader's percentage callbacks. The
     * dialog is dismissed before either follow-up runs: success invokes handler, failure shows the
     * message and then invokes failHandler. Both follow-ups are optional and default to null.
     */
    private fun downloadAssets(url: String, file: String, folder: String, size: Int, failHandler: (() -> Unit)? = null, handler: (() -> Unit)? = null) {
        runOnUiThread {
            val progressBarDialog = ProgressBarDialog(this)
            progressBarDialog.show()
            val title = resources.getString(R.string.please_wait)
            val message = resources.getString(R.string.assets_downloading_message)
            progressBarDialog.setDialog(title, message)
            progressBarDialog.setProgress(0)
            ZipFileDownloader(this, file, folder, size, object : ZipFileDownloaderListener {
                override fun updateUI(percentage: Int) {
                    progressBarDialog.setProgress(percentage)
                }

                override fun fileDownloadSuccess() {
                    progressBarDialog.dismiss()
                    handler?.invoke()
                }

                override fun fileDownloadFailed(message: String) {
                    progressBarDialog.dismiss()
                    showMessageDialog(this@BookReaderActivity, "Resource Download Failed", message)
                    failHandler?.invoke()
                }

            }, true).execute(url)
        }
    }

    private fun setScreenOrientation() {
        val displayMetrics = DisplayMetrics()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.getRealMetrics(displayMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }

        screenHeight = displayMetrics.widthPixels.toFloat()
        screenWidth = displayMetrics.heightPixels.toFloat()
        requestedOrientation = if (!currentOrientation) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        initialiseEngine()
        initializeChapter()
        hideMenu(0)
    }

    /**
     * Joins the script of every Paragraph command on the current page, not just two lines, and
     * cuts the result to its first 255 characters. chapter must be loaded and pageId valid.
     */
    private fun getFirstTwoLinesInPageContent(activity: BookReaderActivity): String {
        var firstTwoLine = ""
        val commands = activity.chapter!!.pages[activity.pageId].commands
        for (command in commands) {
            if (command.type == CommandType.Paragraph)
                firstTwoLine += command.script
        }
        if(firstTwoLine.length > 255) {
            firstTwoLine = firstTwoLine.substring(0, 255)
        }
        return firstTwoLine
    }

    /**
     * Builds one "~"-separated entry: bookId, sectionId, section title, chapterId, the chapter
     * item from bookMeta, pageId, background, font size, font face, orientation and page text. It
     * needs bookMeta and chapter to be loaded.
     */
    private fun bookmarkPage() {
        val bookmarkEntry = "" + bookId + "~" +
                "" + sectionId + "~" +
                bookMeta!!.sections[sectionId - 1].title + "~" +
                "" + chapterId + "~" +
                bookMeta!!.sections[sectionId - 1].chapters[chapterId - 1] + "~" +
                "" + pageId + "~" +
                "" + currentBackground + "~" +
                "" + currentFontSize + "~" +
                "" + currentFontFace + "~" +
                "" + currentOrientation + "~" +
                getFirstTwoLinesInPageContent(this)
        val sharedPref = getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        val existingBookmarks = sharedPref.getString("PrefBookmarks", "")!!.trim()
        var bookmarks = ""
        val bookmarkItems = existingBookmarks.split("~~").toMutableList()
        // Once the stored list holds more than 10 items, the item at index 10 is overwritten
        // instead of a new one being appended. Up to then, the entry is appended with "~~", or
        // stands alone when nothing is stored.
        if (bookmarkItems.size > 10) {
            bookmarkItems[10] = bookmarkEntry
            for (i in bookmarkItems.indices)
                bookmarks += if (i == 0) bookmarkItems[i] else "~~" + bookmarkItems[i]
        } else {
            bookmarks += existingBookmarks + if (existingBookmarks.isNotEmpty())
                "~~" + bookmarkEntry else bookmarkEntry
        }
        val editor = sharedPref.edit()
        // Three passes shrink runs of spaces: 8 spaces become 4, then 2, then 1. Longer runs keep
        // more than one space.
        editor.putString("PrefBookmarks", bookmarks.replace("  ", " ").replace("  ", " ").replace("  ", " "))
        editor.apply()
        showMessageDialog(this, "Bookmarks", "The page has been added to your favorites list.")
    }

    /**
     * Sends the reader back to page 0 and rebuilds the engine with the current metrics and paint
     * before reparsing. Callers must update font metrics or face first.
     */
    private fun reloadChapter(activity: BookReaderActivity) {
        activity.pageId = 0
        activity.initialiseEngine()
        activity.initializeChapter()
    }

    /**
     * Opens the settings dialog with the current values. The size and face handlers rebuild and
     * reload the chapter. The background handler only recolours through setLayout, skipping
     * indexes that PageLayout.of does not map. Each change is sent as a Firebase event.
     */
    private fun displayReadingToolsUI() {
        val readSettingsDialog = ReadSettingsDialog(this)
        readSettingsDialog.show()
        readSettingsDialog.setDialog(currentFontSize, currentFontFace, currentBackground)
        readSettingsDialog.setHandlers(
                {
                    currentFontSize = it
                    sendFirebaseEvent(firebaseAnalytics!!, "Font_size_$it")
                    setFontMetrics()
                    reloadChapter(this)
                },
                {
                    currentFontFace = it
                    sendFirebaseEvent(firebaseAnalytics!!, "Font_face_$it")
                    setFontFace()
                    reloadChapter(this)
                },
                {
                    currentBackground = it
                    sendFirebaseEvent(firebaseAnalytics!!, "Bg_$it")
                    val layout = PageLayout.of(it)
                    if (layout != null) {
                        setLayout(layout, true)
                    }
                }
        )
        // The system brightness is read only the first time; later dialogs reuse the value the
        // user last chose.
        if (brightnessProgress == 0) {
            brightnessProgress = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)
        }

        // The first callback tracks the slider value; the second applies it through setBrightness.
        readSettingsDialog.setBrightness(brightnessProgress, {
            brightnessProgress = it
        }, {
            setBrightness()
        })

        settingDialog = readSettingsDialog
    }

    /**
     * Applies brightness to this window only, not to the system setting: 128 gives 128 / 255 ≈
     * 0.502. Without write-settings permission, it opens the permission screen instead. Below API
     * 23, it does nothing.
     */
    private fun setBrightness() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                val layoutParams: WindowManager.LayoutParams = window.attributes
                layoutParams.screenBrightness = brightnessProgress / 255.0f
                window.attributes = layoutParams
            } else {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    /**
     * Same position logic as the first load: the intent's pageId is kept once, later loads start
     * at 0 or the last page. The page goes into leftPage, and a displayedChild of 1 is switched
     * back with (1 + 1) % 2 = 0.
     */
    private fun displayPageContent() {
        runOnUiThread {
            isLoadingLayout = false
            findViewById<ViewAnimator>(R.id.pageAnimator).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
            if (chapter != null) {
                if (!isPageInitiatedFromIntent) {
                    if (isSetCurrentPageToLastPage) {
                        pageId = chapter!!.pages.size - 1
                        isSetCurrentPageToLastPage = false
                    } else {
                        pageId = 0
                    }
                }
                setPage(findViewById(R.id.leftPage))

                if (findViewById<ViewAnimator>(R.id.pageAnimator).displayedChild != 0) {
                    findViewById<ViewAnimator>(R.id.pageAnimator).displayedChild = ((findViewById<ViewAnimator>(R.id.pageAnimator).displayedChild + 1) % 2)
                }
                refreshViews()
            }

            if (isPageInitiatedFromIntent) {
                isPageInitiatedFromIntent = false
            }

            // Marks the first display. After this, chapter loads no longer wait for the ad
            // request.
            firstPageLoaded = true
        }
    }

    /**
     * adTimerOver is cleared before anything else, so further chapter loads skip ads until the
     * timer runs prepareAds again. The 250 * 1000 ms timer is reset on every call, so it counts
     * from the latest ad attempt.
     */
    private fun showAd() {
        runOnUiThread {
            adTimerOver = false
            when {
                app.adsRemoved -> displayPageContent()
                else -> {
                    // With an ad, the page is shown from onAdDismissedFullScreenContent (or, when the
                    // ad fails to show, onAdFailedToShowFullScreenContent) instead of here. Without
                    // one, the page is shown at once.
                    if (interstitialAd != null) {
                        setCallBack()
                        interstitialAd?.show(this)
                    }
                    else {
                        displayPageContent()
                    }
                    if (adTimerHandler != null) {
                        adTimerHandler!!.removeCallbacks(adTimerRunnable!!)
                    }
                    adTimerHandler?.postDelayed(adTimerRunnable!!, 250 * 1000L)
                }
            }
        }
    }

    /**
     * Shown-callback drops the ad reference, so a later showAd without a new load displays the
     * page directly.
     */
    private fun setCallBack() {
        if (interstitialAd != null) {
            interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    displayPageContent()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    // Called when fullscreen content failed to show. The ad is dropped, so the
                    // page is shown without it.
                    interstitialAd = null
                    adLoadingInProgress = false
                    displayPageContent()
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    interstitialAd = null
                }
            }
        }
    }

    /**
     * Marks a load as in flight and re-arms adTimerOver before requesting, so the first chapter
     * waits in handleFirstTimeLoading until the request resolves.
     */
    private fun prepareAds() {
        runOnUiThread{
            adLoadingInProgress = true
            adTimerOver = true
            prepareAdMob()
        }
    }

    private fun prepareAdMob() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this, adIdInterstitial, adRequest, object : InterstitialAdLoadCallback() {
            // Failure and success both clear adLoadingInProgress. Before the first page, each one
            // retries handleFirstTimeLoading, so whichever of chapter parse or ad load finishes
            // last triggers showAd.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                log(adError.message)
                interstitialAd = null
                adLoadingInProgress = false
                if(!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                log("Ad was loaded.")
                interstitialAd = ad
                adLoadingInProgress = false
                if(!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }
        })
    }

    /**
     * Meeting point for the first page: it proceeds only when the chapter is parsed and no ad
     * request is pending. showAd then shows the ad if one loaded, or displays the page directly.
     */
    private fun handleFirstTimeLoading() {
        if(pageLoaded && !adLoadingInProgress) {
            showAd()
        }
    }
}
