/*
 * A keyword prompt. setDialog wires its search button to dismiss the dialog and pass the trimmed
 * text to the callback.
 */
package com.sylanix.apps.en.india.history.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.EditText
import com.sylanix.apps.en.india.history.R

class SearchDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_search)
    }

    /** A blank keyword is ignored and the dialog stays open. */
    fun setDialog(onSearch: (String) -> Unit) {
        val input = findViewById<EditText>(R.id.searchDialogInput)
        findViewById<View>(R.id.searchDialogSearch).setOnClickListener {
            // Trimming turns "  gupta " into "gupta", and input of spaces alone counts as blank.
            val keyword = input.text.toString().trim()
            if (keyword.isNotEmpty()) {
                dismiss()
                onSearch(keyword)
            }
        }
    }
}
