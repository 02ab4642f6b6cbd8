/*
 * A title-less dialog showing the tour layout; setDialog ties onClose to dismissal and removes
 * that listener before calling it, so later dismissals call nothing.
 */
package com.sylanix.apps.en.india.history.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import com.sylanix.apps.en.india.history.R

class TourDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_tour)
    }

    /** onClose runs once, however the dialog is dismissed. */
    fun setDialog(onClose: () -> Unit) {
        button(R.id.tourDialogGotIt) {}
        setOnDismissListener {
            setOnDismissListener(null)
            onClose()
        }
    }
}
