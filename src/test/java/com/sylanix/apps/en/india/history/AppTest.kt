/*
 * Shared helpers for the Robolectric suite: starting activities, driving the main looper, and
 * reading or clicking text in views and dialogs. Tests chain them: start or reader, then act with
 * swipe, menu or click, then idle or waitFor before reading state. Results posted by background
 * work appear only once the looper runs.
 */
package com.sylanix.apps.en.india.history

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import cdnstub.CdnStandIn
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The host's part for every test: the book CDN stand-in, Firebase's init provider (Robolectric
 * starts no provider), and running the main looper while background work posts to it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: ReaderApplication
        get() = RuntimeEnvironment.getApplication() as ReaderApplication

    @Before
    fun setUpHost() {
        // CdnStandIn is given its root before install.
        CdnStandIn.setRoot(File("stubs/cdn/files"))
        CdnStandIn.install()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    /** Runs what is due on the main looper, after moving its clock on by millis. */
    fun idle(millis: Long = 0) {
        // With millis 0, only tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    fun waitFor(condition: () -> Boolean) {
        // Uses the wall clock because real background threads post the results; each round sleeps
        // 10 ms and then moves the looper on by 10 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // check throws IllegalStateException with "timed out" once 10 s have gone by.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle(10)
        }
    }

    fun <T : Activity> start(activityClass: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Flushes the tasks posted during create and resume before the test reads the activity.
        idle()
        return activity
    }

    fun home(intent: Intent? = null) = start(LaunchActivity::class.java, intent)

    /**
     * reified keeps T at run time so the filter can match it; only dialogs still showing are
     * included.
     */
    inline fun <reified T : Dialog> shown() = shownDialogs().filterIsInstance<T>()

    /** The reader, past its one-time gesture tour. */
    fun reader(intent: Intent = Intent()): BookReaderActivity {
        app.userHasShownGestureHelp()
        return start(BookReaderActivity::class.java, intent)
    }

    /** Drags a finger across the reader's page, from x to x. */
    fun swipe(reader: Activity, from: Float, to: Float) {
        val pages = reader.findViewById<View>(R.id.pageAnimator)
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_UP to to))
            // Sends only DOWN and UP at y 100, with no MOVE in between and both event times at 0.
            pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
    }

    /** Picks the item of Home's options menu. */
    fun menu(home: Activity, id: Int) {
        // Runs the item's action as if the user had picked it; flag 0 asks for no extra behaviour.
        home.findViewById<Toolbar>(R.id.book_launch_toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    /**
     * Each call takes the next started intent off the queue, and gives null when none is left.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The texts of the visible TextViews (buttons too) below view. */
    fun texts(view: View): List<String> = when {
        // A hidden view hides its whole subtree, even children marked visible.
        view.visibility != View.VISIBLE -> listOf()
        // Buttons are TextViews, so their labels count too.
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    fun texts(dialog: Dialog) = texts(dialog.window!!.decorView)

    /** Clicks the visible view showing text in the dialog. */
    fun click(dialog: Dialog, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text && view.visibility == View.VISIBLE -> view
            // The search is depth-first and the first visible match wins; with no match the !!
            // below throws.
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(dialog.window!!.decorView)!!.performClick()
        idle()
    }
}
