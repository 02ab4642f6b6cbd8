/*
 * Drives one full launch and reports on it without asserting anything. The single test builds the
 * activity and lets it run for a while. It then walks the view tree of the screen and of every
 * showing dialog to print the visible text, and renders the decor view to a PNG. printTexts is the
 * recursive walker that the test calls for each window.
 */
package com.sylanix.apps.en.india.history

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cdnstub.CdnStandIn
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app: LaunchActivity under Robolectric, with the book CDN served by stubs/cdn. Prints
 * the texts on screen and writes target/launch.png. Run: mvn test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchExample {
    @Test
    fun start() {
        CdnStandIn.install()
        // Creating the provider initialises Firebase before the activity is built, so the
        // activity's start-up code finds it ready.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Each round sleeps 50 ms of real time for background work and advances the main looper's
        // clock by 100 ms. Thirty rounds give about 1.5 s of real time and 3 s of simulated time.
        repeat(30) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        println("Screen:")
        printTexts(activity.window.decorView)
        // Dismissed dialogs stay in ShadowDialog's list, so only those still showing are printed.
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            println("Dialog:")
            printTexts(dialog.window!!.decorView)
        }
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero width
        // or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/launch.png")
    }

    private fun printTexts(view: View) {
        // A hidden view ends the walk for its whole subtree, so visible children of a hidden
        // parent are never printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
