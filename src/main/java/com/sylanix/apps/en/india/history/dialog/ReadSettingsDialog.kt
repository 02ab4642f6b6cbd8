/*
 * Builds the reading-settings buttons in code, one row per group, from the labels table, and
 * reports taps through handlers the caller supplies. A tap marks the chosen button and then calls
 * its group's handler with the choice's index. setDialog only marks the current values and calls
 * no handler. The brightness bar reports user drags as they happen, and a separate apply button
 * confirms.
 */
package com.sylanix.apps.en.india.history.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import com.sylanix.apps.en.india.history.R

/** Choice groups: 0 font size, 1 font face, 2 background. A choice's index is its value. */
class ReadSettingsDialog(context: Context) : Dialog(context) {
    private val labels = listOf(
        listOf("XS", "S", "M", "L", "XL"),
        listOf("Default", "Serif", "Sans"),
        listOf("Day", "Night", "Sepia", "Dark grey", "Lite grey", "Green", "Classic paper"))
    /**
     * One colour per background label, in the same order. mark indexes this list by button
     * position, so the two lists must stay the same length.
     */
    private val colors = listOf("#FFFFFF", "#000000", "#E9D8BC", "#4A4846", "#D6D3CE", "#CFE0CF", "#F3E7C9")
    /**
     * No-op handlers until setHandlers runs, so earlier taps only move the marks.
     */
    private var handlers = listOf<(Int) -> Unit>({}, {}, {})
    private val rows: List<LinearLayout>
    /**
     * Pixels per dp, used for the margins and stroke widths.
     */
    private val dp = context.resources.displayMetrics.density

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_read_settings)
        rows = listOf(R.id.readSettingsDialogSizes, R.id.readSettingsDialogFaces, R.id.readSettingsDialogBackgrounds)
            .map { findViewById<LinearLayout>(it) }
        labels.forEachIndexed { g, names ->
            names.forEachIndexed { i, name ->
                val b = Button(context)
                b.text = name
                b.isAllCaps = false
                b.minWidth = 0
                b.minimumWidth = 0
                // The lambda reads handlers at tap time, so handlers installed later by
                // setHandlers are the ones called.
                b.setOnClickListener { mark(g, i); handlers[g](i) }
                // Sizes and faces share the row width; backgrounds scroll sideways.
                val lp = LinearLayout.LayoutParams(if (g < 2) 0 else WRAP_CONTENT, WRAP_CONTENT, if (g < 2) 1f else 0f)
                // For example, at density 2.0 each side margin is 4 px.
                lp.setMargins((2 * dp).toInt(), 0, (2 * dp).toInt(), 0)
                rows[g].addView(b, lp)
            }
            // -1 matches no button, so every choice starts in its unselected style until setDialog
            // supplies real values.
            mark(g, -1)
        }
    }

    /**
     * A value outside a group's range also marks nothing.
     */
    fun setDialog(fontSize: Int, fontFace: Int, background: Int) {
        mark(0, fontSize)
        mark(1, fontFace)
        mark(2, background)
    }

    fun setHandlers(onSize: (Int) -> Unit, onFace: (Int) -> Unit, onBackground: (Int) -> Unit) {
        handlers = listOf(onSize, onFace, onBackground)
    }

    fun setBrightness(progress: Int, onChange: (Int) -> Unit, onApply: () -> Unit) {
        val bar = findViewById<SeekBar>(R.id.readSettingsDialogBrightness)
        bar.max = 255
        // Negative values are raised to 0. With max 255, a value of 128 puts the thumb about
        // halfway.
        bar.progress = progress.coerceAtLeast(0)
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) {
                // Only user drags are reported, so setting progress in code above does not call
                // onChange.
                if (fromUser) onChange(p)
            }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })
        findViewById<View>(R.id.readSettingsDialogApply).setOnClickListener { onApply() }
    }

    /** The marked choice is selected, bold and framed in blue; a background keeps its colour. */
    private fun mark(g: Int, selected: Int) {
        for (i in 0 until rows[g].childCount) {
            val b = rows[g].getChildAt(i) as Button
            val on = i == selected
            // A background button always fills with its own colour. Other groups fill light blue
            // when selected and white otherwise.
            val fill = if (g == 2) Color.parseColor(colors[i]) else if (on) Color.parseColor("#BBDEFB") else Color.WHITE
            b.background = GradientDrawable().apply {
                setColor(fill)
                // A selected button gets a 3 dp blue stroke; an unselected one gets a 1 dp grey
                // stroke.
                setStroke(((if (on) 3 else 1) * dp).toInt(), if (on) Color.parseColor("#1E88E5") else Color.GRAY)
            }
            // The backgrounds at indexes 1 and 3 have dark fills, so they get white text.
            b.setTextColor(if (g == 2 && (i == 1 || i == 3)) Color.WHITE else Color.parseColor("#212121"))
            b.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
            b.isSelected = on
        }
    }
}
