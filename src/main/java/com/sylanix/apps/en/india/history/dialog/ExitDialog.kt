/*
 * An exit confirmation with an ad slot. setDialog wires Exit to the caller's action and Cancel to
 * a plain dismiss. The ad container is filled with a fresh banner, or emptied and hidden, on
 * request.
 */
package com.sylanix.apps.en.india.history.dialog

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import com.sylanix.apps.en.india.history.R
import com.sylanix.apps.en.india.history.showBanner

class ExitDialog(private val activity: Activity) : Dialog(activity) {
    private val ad: LinearLayout

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_exit)
        // Looked up once after the layout is set; both ad methods rely on it.
        ad = findViewById(R.id.exitDialogAdContainer)
    }

    fun setDialog(onExit: () -> Unit) {
        button(R.id.exitDialogExit, onExit)
        button(R.id.exitDialogCancel) {}
    }

    fun refreshNativeAd() {
        ad.removeAllViews()
        showBanner(activity, ad)
        ad.visibility = View.VISIBLE
    }

    fun removeNativeAd() {
        ad.removeAllViews()
        // GONE takes the slot out of the layout, so the dialog shrinks instead of leaving a gap.
        ad.visibility = View.GONE
    }
}
