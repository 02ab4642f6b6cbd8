/*
 * A rating prompt with rate, later and never buttons. Each dismisses the dialog, then runs the
 * callback passed to setDialog.
 */
package com.sylanix.apps.en.india.history.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import com.sylanix.apps.en.india.history.R

class RateNowDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_rate_now)
    }

    fun setDialog(rate: () -> Unit, later: () -> Unit, never: () -> Unit) {
        button(R.id.rateNowDialogRate, rate)
        button(R.id.rateNowDialogLater, later)
        button(R.id.rateNowDialogNever, never)
    }
}
