/*
 * Stateless helpers that the screens and dialogs call for common UI and network chores. The dialog
 * helpers build a dialog, fill its views and show it. httpGetJSON wraps HTTPManager's text
 * callback and parses the body. The store helpers try the Play Store app first and fall back to
 * the browser. The only shared state is the ImageLoader singleton, which showImage sets up on
 * first use.
 */
package com.sylanix.apps.en.india.history

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.en.india.history.dialog.CustomDialog
import com.sylanix.apps.en.india.history.util.HTTPManager
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * These are the banner and interstitial unit ids; only the interstitial one is visible outside
 * this file.
 */
const val adIdInterstitial = "ca-app-pub-3940256099942544/1033173712"
private const val adIdBanner = "ca-app-pub-3940256099942544/6300978111"

fun log(message: String) {
    Log.d("WHILOGS", message)
}

/**
 * CustomDialog sets its layout in init, so filling it after show works. Its single OK button only
 * dismisses it.
 */
fun showMessageDialog(activity: Activity, title: String, message: String) {
    val dialog = CustomDialog(activity)
    dialog.show()
    dialog.setDialog(title, message, Pair("OK") {})
}

fun showPromoDialog(activity: Activity, title: String, desc: String, imageUrl: String, onInstall: () -> Unit) {
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_promo)
    dialog.findViewById<TextView>(R.id.promoDialogTitle).text = title
    dialog.findViewById<TextView>(R.id.promoDialogDesc).text = desc
    activity.showImage(imageUrl, dialog.findViewById(R.id.promoDialogImage))
    dialog.findViewById<Button>(R.id.promoDialogInstall).setOnClickListener {
        dialog.dismiss()
        onInstall()
    }
    dialog.show()
}

/** Fetches url through HTTPManager; the handler gets the JSON object or array that the body holds. */
fun httpGetJSON(appContext: Context, url: String, handler: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) {
    HTTPManager.getText(appContext, url) { success, code, text ->
        val json = try {
            // nextValue returns the first JSON value of the body: a JSONObject for {…}, a
            // JSONArray for […], or otherwise a string, number or boolean. A parse error gives
            // null.
            JSONTokener(text).nextValue()
        } catch (e: Exception) {
            null
        }
        // Success needs both a good transfer and a parsed value. For example, a body of 42 parses
        // but matches neither cast, so the handler gets success true with both JSON arguments
        // null.
        handler(success && json != null, code, json as? JSONObject, json as? JSONArray)
    }
}

/** The Play Store app where it is installed, else its web page. */
private fun openStore(context: Context, marketUrl: String, webUrl: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
    }
}

fun openPlayStore(context: Context, appId: String) =
    openStore(context, "market://details?id=$appId", "https://play.google.com/store/apps/details?id=$appId")

fun openPlayStoreChannel(context: Context) =
    openStore(context, "market://search?q=pub:Sylanix", "https://play.google.com/store/apps/developer?id=Sylanix")

fun showBanner(activity: Activity, container: ViewGroup) {
    val adView = AdView(activity)
    adView.setAdUnitId(adIdBanner)
    // Clearing the container first means repeated calls leave exactly one AdView in it.
    container.removeAllViews()
    container.addView(adView)
    adView.loadAd(AdRequest.Builder().build())
}

@Suppress("DEPRECATION")
fun hideSystemNavigationBar(activity: Activity) {
    // Sticky immersive mode hides the navigation bar and lets a swipe show it briefly.
    // LAYOUT_STABLE stops the content from resizing as the bar comes and goes.
    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
}

/**
 * For example, 8 dp at density 2.0 gives 16 px; the result is not rounded.
 */
fun Context.dpToPixel(dp: Float): Float = dp * resources.displayMetrics.density

fun Activity.showImage(url: String, imageView: ImageView) {
    val imageLoader = ImageLoader.getInstance()
    // The loader is a process-wide singleton that must be set up once before displayImage, so the
    // first caller does it.
    if (!imageLoader.isInited) {
        imageLoader.init(ImageLoaderConfiguration.Builder(this).build())
    }
    imageLoader.displayImage(url, imageView)
}

fun sendFirebaseEvent(analytics: FirebaseAnalytics, name: String) {
    analytics.logEvent(name, null)
}
