/*
 * A three-button dialog. Each button dismisses it and then runs the matching callback. The buttons
 * have no handlers until setDialog is called.
 */
package com.sylanix.apps.en.india.history.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import com.sylanix.apps.en.india.history.R

class HelpUsDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_help_us)
    }

    fun setDialog(rate: () -> Unit, mail: () -> Unit, moreApps: () -> Unit) {
        button(R.id.helpUsDialogRate, rate)
        button(R.id.helpUsDialogMail, mail)
        button(R.id.helpUsDialogMoreApps, moreApps)
    }
}
