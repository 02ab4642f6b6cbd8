/*
 * Robolectric tests of ads on Home and in the reader: the banner and exit-dialog ads, billing that
 * leaves ads on, the interstitial rate limit, and hiding everything once ads are removed. Ad loads
 * are counted from "WHILOGS" log lines. The interstitial wait is read from the main looper's next
 * scheduled task time.
 */
package com.sylanix.apps.en.india.history

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.sylanix.apps.en.india.history.dialog.ExitDialog
import com.sylanix.apps.en.india.history.view.CategoryFragment
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AdsTest : AppTest() {
    /**
     * Counts every "Ad was loaded." line logged so far in the test.
     */
    private fun adLoads() = ShadowLog.getLogsForTag("WHILOGS").count { it.msg == "Ad was loaded." }
    /**
     * Gives one visibility for each CategoryFragment currently attached, so the list grows as
     * pager pages are created.
     */
    private fun removeAdsBanners(home: FragmentActivity) = home.supportFragmentManager.fragments
        .filterIsInstance<CategoryFragment>().map { it.requireView().findViewById<View>(R.id.fragment_category_remove_ads_banner).visibility }

    @Test
    fun homeBannerAndExitAdArePlaceholders() {
        val home = home()
        val banner = home.findViewById<ViewGroup>(R.id.book_launch_ad_banner)
        assertTrue(banner.getChildAt(0) is AdView)
        // The banner's only visible text is "Ad".
        assertEquals(listOf("Ad"), texts(banner))
        home.onBackPressed()
        // While ads are on, back opens ExitDialog, which carries an ad too.
        assertTrue(texts(shown<ExitDialog>().single()).contains("Ad"))
    }

    @Test
    fun billingAnswersUnavailableSoAdsStay() {
        val home = home()
        // One second lets the billing answer arrive and be handled.
        idle(1000)
        assertFalse(app.adsRemoved)
        assertEquals(listOf(View.VISIBLE), removeAdsBanners(home))
    }

    @Test
    fun readerInterstitialAtMostEvery250s() {
        val r = reader(Intent().putExtra("ChapterId", 2))
        // After each interstitial the reader waits 250 s (its only delayed task) before loading the next.
        val left = { idle(3000); (shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()).toDouble() }
        val first = left()
        // 3 s of the 250 s have already passed, so about 247,000 ms are left.
        assertTrue(first > 240_000)
        assertEquals(View.GONE, r.findViewById<View>(R.id.loadingLayout).visibility)
        assertEquals(1, adLoads())
        swipe(r, 10f, 300f) // back to chapter 1: no interstitial within 250 s
        // The swipe schedules nothing new, so the wait only shrinks by the extra 3 s.
        assertEquals(first - 3000, left(), 100.0)
        idle(250_000)
        // Once 250 s have passed, the next interstitial is loaded.
        assertEquals(2, adLoads())
        swipe(r, 300f, 10f) // on to chapter 2 after 250 s: an interstitial
        // 247,000 is the fresh 250 s wait minus the 3 s that left() runs.
        assertEquals(247_000.0, left(), 100.0)
        assertEquals(View.GONE, r.findViewById<View>(R.id.loadingLayout).visibility)
    }

    @Test
    fun interstitialThatFailsToShowStillShowsTheChapter() {
        // The flag is reset in finally so other tests see interstitials show normally.
        InterstitialAd.showFails = true
        try {
            val r = reader(Intent().putExtra("ChapterId", 2))
            assertEquals(View.GONE, r.findViewById<View>(R.id.loadingLayout).visibility)
            idle(250_000)
            swipe(r, 10f, 300f) // back to chapter 1 after 250 s: the ad step fails
            idle()
            assertEquals(View.GONE, r.findViewById<View>(R.id.loadingLayout).visibility)
        } finally {
            InterstitialAd.showFails = false
        }
    }

    @Test
    fun adsRemovedBeforeStart() {
        app.setAdsRemoved()
        val home = home()
        // With ads removed before start, the banner container gets no AdView at all.
        assertEquals(0, home.findViewById<ViewGroup>(R.id.book_launch_ad_banner).childCount)
        assertEquals(listOf(View.GONE), removeAdsBanners(home))
        reader()
        // The reader loads no interstitial.
        assertEquals(0, adLoads())
        home.onBackPressed()
        assertTrue(home.isFinishing)
        // Back finishes Home directly, without the exit dialog.
        assertTrue(shown<ExitDialog>().isEmpty())
    }

    @Test
    fun purchaseHidesBannersOnPagesThereAndLater() {
        val c = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idle()
        val home = c.get()
        app.setAdsRemoved()
        // Pausing and resuming makes Home apply the purchase to the pages already shown.
        c.pause().resume()
        idle()
        assertEquals(View.GONE, home.findViewById<View>(R.id.book_launch_ad_banner).visibility)
        assertEquals(listOf(View.GONE), removeAdsBanners(home))
        home.findViewById<ViewPager2>(R.id.book_launch_viewpager).currentItem = 1
        idle()
        // Moving to the second tab creates more pages, and every one comes up with its banner
        // gone.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), removeAdsBanners(home))
    }
}
