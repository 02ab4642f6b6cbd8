/*
 * Title-less dialogs built from a layout. The shared button helper wires each action to run after
 * a dismiss. CustomDialog fills its title and message and rebuilds its button row from label and
 * action pairs, so each setDialog call replaces the earlier buttons.
 */
package com.sylanix.apps.en.india.history.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sylanix.apps.en.india.history.R

/** Makes the view [id] dismiss the dialog and then run [action] when clicked. */
internal fun Dialog.button(id: Int, action: () -> Unit) =
    findViewById<View>(id).setOnClickListener { dismiss(); action() }

class CustomDialog(context: Context) : Dialog(context) {
    init {
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_custom)
    }

    fun setDialog(title: String, message: String, vararg buttons: Pair<String, () -> Unit>) {
        findViewById<TextView>(R.id.customDialogTitle).text = title
        findViewById<TextView>(R.id.customDialogMessage).text = message
        val row = findViewById<LinearLayout>(R.id.customDialogButtons)
        // Clearing first stops repeated setDialog calls from stacking buttons; with no pairs the
        // row stays empty.
        row.removeAllViews()
        for ((label, action) in buttons) {
            val b = Button(context)
            b.text = label
            b.setOnClickListener { dismiss(); action() }
            row.addView(b)
        }
    }
}
