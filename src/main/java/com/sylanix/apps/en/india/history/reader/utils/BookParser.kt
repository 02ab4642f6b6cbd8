/*
 * Lays out one chapter of a plain-text section file into fixed-height pages. loadChapter reads the
 * trimmed non-empty lines and finds the "[chapter]" markers. It then walks the chosen chapter's
 * lines, word-wrapping text with the caller's Paint and scaling images to fit, and places each on
 * the current page or starts a new one. Positions are page-relative and bounded by the companion
 * bands, which RenderingEngine also uses, so the two must agree for text to land where it was
 * measured.
 */
package com.sylanix.apps.en.india.history.reader.utils

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.util.Log
import com.sylanix.apps.en.india.history.CommandType
import com.sylanix.apps.en.india.history.reader.data.ChapterVO
import com.sylanix.apps.en.india.history.reader.data.CommandVO
import com.sylanix.apps.en.india.history.reader.data.PageVO
import java.io.File
import kotlin.math.min

class BookParser(private val path: String, private val imagePath: String, private val assets: AssetManager) {

    /** Pages chapter chapterId (1-based) of the section file; null when it cannot be read. */
    fun loadChapter(isAsset: Boolean, chapterId: Int, paint: Paint, width: Float, height: Float,
                    pageHeadingSize: Float, titleSize: Float, headerSize: Float, fontSize: Float,
                    lineSpacing: Float): ChapterVO? = try {
        // The same path string names either an asset or a file, depending on isAsset.
        val input = if (isAsset) assets.open(path) else File(path).inputStream()
        // Blank lines are dropped and every line is trimmed, so markers must start the trimmed
        // text; each remaining plain line becomes one paragraph.
        val lines = input.bufferedReader().use { it.readLines() }.map { it.trim() }.filter { it.isNotEmpty() }
        val starts = lines.indices.filter { lines[it].startsWith("[chapter]") }
        // A chapterId below 1 or beyond the marker count gives null rather than an exception.
        if (chapterId < 1 || chapterId > starts.size) null else {
            val from = starts[chapterId - 1]
            val to = if (chapterId < starts.size) starts[chapterId] else lines.size
            val title = lines[from].removePrefix("[chapter]").trim()
            // For heading size 20 and height 800, the content band runs from y 60 to 740.
            val top = contentTop(pageHeadingSize)
            val bottom = contentBottom(height, pageHeadingSize)
            val pages = mutableListOf(PageVO(title, height))
            var y = top
            // Starts an empty page and moves the cursor back to the band top.
            fun newPage() {
                pages.add(PageVO(title, height))
                y = top
            }
            for (line in lines.subList(from + 1, to)) {
                if (line.startsWith("[image]")) {
                    val name = line.removePrefix("[image]").trim()
                    val file = File(imagePath + name)
                    // Images missing on disk are skipped without a trace on the page.
                    if (!file.exists()) continue
                    // Only the bounds are decoded; a failed decode leaves non-positive sizes, and
                    // the check below then skips the image.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    runCatching { file.inputStream().use { BitmapFactory.decodeStream(it, null, options) } }
                    if (options.outWidth <= 0 || options.outHeight <= 0) continue
                    // Scales up or down to fit both the width and the band height: a 1000x500
                    // image with width 400 and band 680 gets min(0.4, 1.36), so 400x200.
                    val scale = min(width / options.outWidth, (bottom - top) / options.outHeight)
                    val h = options.outHeight * scale
                    // Because h is at most the band height, an image on an empty page always fits,
                    // and a page break happens only when the page already holds something.
                    if (y + h > bottom && pages.last().commands.isNotEmpty()) newPage()
                    pages.last().commands.add(CommandVO(CommandType.Image, name, y = y,
                            width = options.outWidth * scale, height = h, file = file.path))
                    y += h + lineSpacing
                    continue
                }
                val type = when {
                    line.startsWith("[title]") -> CommandType.Title
                    line.startsWith("[header]") -> CommandType.Header
                    else -> CommandType.Paragraph
                }
                val size = when (type) {
                    CommandType.Title -> titleSize
                    CommandType.Header -> headerSize
                    else -> fontSize
                }
                // Marker text is everything after the first ']'; a space after the marker vanishes
                // when wrap splits on spaces.
                val text = if (type == CommandType.Paragraph) line else line.substringAfter("]")
                // The paint is measured with the same size and boldness the line will be drawn
                // with, or wrapped widths would not match the drawing.
                paint.textSize = size
                paint.isFakeBoldText = type != CommandType.Paragraph
                val lineHeight = size + lineSpacing
                var rest = wrap(paint, text, width)
                // The caller's paint is left non-bold after measuring.
                paint.isFakeBoldText = false
                // Lines go on while they fit; the rest of the text moves to the next page.
                while (rest.isNotEmpty()) {
                    // The last line needs no spacing under it, hence the added lineSpacing: with
                    // bottom 740, y 600, size 16 and spacing 4, (140 + 4) / 20 gives 7 lines.
                    var fit = min(rest.size, ((bottom - y + lineSpacing) / lineHeight).toInt())
                    // When no line fits, a non-empty page is closed; on an already empty page one
                    // line is forced, so the loop always moves on.
                    if (fit <= 0) {
                        if (pages.last().commands.isNotEmpty()) {
                            newPage()
                            continue
                        }
                        fit = 1
                    }
                    val part = rest.take(fit)
                    // Baselines step by lineHeight from y + size: y 60, size 16 and spacing 4 give
                    // 76, 96, 116.
                    pages.last().commands.add(CommandVO(type, part.joinToString(" "), size, part,
                            part.indices.map { y + size + it * lineHeight }))
                    y += fit * lineHeight
                    rest = rest.drop(fit)
                    // Lines left over continue on a fresh page as a second command of the same
                    // type.
                    if (rest.isNotEmpty()) newPage()
                }
                // An extra gap separates consecutive blocks.
                y += lineSpacing
            }
            ChapterVO(title, pages)
        }
    } catch (e: Exception) {
        Log.e("BookParser", "Cannot load $path", e)
        null
    }

    /** Greedy word wrap to width with the paint's current size. */
    private fun wrap(paint: Paint, text: String, width: Float): List<String> {
        val lines = mutableListOf<String>()
        var line = ""
        // Empty tokens from runs of spaces are dropped.
        for (word in text.split(' ').filter { it.isNotEmpty() }) {
            val next = if (line.isEmpty()) word else "$line $word"
            // The width check applies only to a non-empty line, so a word wider than width alone
            // still becomes its own line.
            if (line.isNotEmpty() && paint.measureText(next) > width) {
                lines.add(line)
                line = word
            } else line = next
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }

    /**
     * With heading size 20 and height 800: heading baseline 30, content from 60 to 740, footer
     * baseline 780.
     */
    companion object {
        // Page bands shared with RenderingEngine: heading on top, page number at the bottom.
        fun headingBaseline(headingSize: Float) = headingSize * 1.5f
        fun contentTop(headingSize: Float) = headingSize * 3f
        fun footerBaseline(height: Float, headingSize: Float) = height - headingSize
        fun contentBottom(height: Float, headingSize: Float) = height - headingSize * 3f
    }
}
