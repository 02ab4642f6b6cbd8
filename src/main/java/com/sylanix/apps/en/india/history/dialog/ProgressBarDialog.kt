/*
 * A progress dialog that cannot be cancelled. The caller shows it, sets its texts and pushes
 * percentages. The caller must also dismiss it, since Back and outside taps cannot.
 */
package com.sylanix.apps.en.india.history.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import com.sylanix.apps.en.india.history.R

class ProgressBarDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_progress_bar)
        setCancelable(false)
    }

    fun setDialog(title: String, message: String) {
        findViewById<TextView>(R.id.progressBarDialogTitle).text = title
        findViewById<TextView>(R.id.progressBarDialogMessage).text = message
    }

    /**
     * For example, 42 sets the bar to 42 and the label to "42%". The label shows the raw value
     * even where the bar clamps it to its max.
     */
    fun setProgress(percentage: Int) {
        findViewById<ProgressBar>(R.id.progressBarDialogBar).progress = percentage
        findViewById<TextView>(R.id.progressBarDialogPercent).text = "$percentage%"
    }
}
