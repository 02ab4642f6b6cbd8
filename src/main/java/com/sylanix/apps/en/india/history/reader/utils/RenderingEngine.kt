/*
 * Turns a PageVO into a cached list of GraphicElements on its first draw, then paints that list on
 * every draw. layout adds the heading, an optional centred "page / total" footer, the decoded
 * images centred across the width, and each text line at its stored baseline, shifting everything
 * by left and top. lineSpacing and the three text sizes are not read; only the paint, width,
 * colours, margins and heading size are used.
 */
package com.sylanix.apps.en.india.history.reader.utils

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.sylanix.apps.en.india.history.CommandType
import com.sylanix.apps.en.india.history.reader.data.GraphicElement
import com.sylanix.apps.en.india.history.reader.data.PageVO
import java.io.File

/** Draws pages laid out by BookParser; sizes and positions come from the commands. */
@Suppress("UNUSED_PARAMETER")
class RenderingEngine(private val paint: Paint, lineSpacing: Float, titleSize: Float, headerSize: Float,
                      fontSize: Float, private val pageHeadingSize: Float, private val width: Float,
                      private var fontColor: Int, private var secondColor: Int, private val left: Float,
                      private val top: Float, private val showPageInfo: Boolean) {

    /**
     * This changes only elements laid out afterwards; pages already cached keep their old colours
     * until their graphicElements are cleared.
     */
    fun setFontColor(fontColor: Int, secondColor: Int) {
        this.fontColor = fontColor
        this.secondColor = secondColor
    }

    /** pageIndex is 1-based. */
    fun draw(canvas: Canvas, page: PageVO, pageIndex: Int, totalPages: Int) {
        // The cache is rebuilt only when empty, so a page drawn again with a different pageIndex
        // or totalPages keeps its first footer.
        if (page.graphicElements.isEmpty()) layout(page, pageIndex, totalPages)
        for (e in page.graphicElements) {
            if (e.bitmap != null) {
                // layout sets rect whenever it sets bitmap.
                canvas.drawBitmap(e.bitmap, null, e.rect!!, paint)
            } else {
                paint.textSize = e.size
                paint.color = e.color
                paint.isFakeBoldText = e.bold
                canvas.drawText(e.text, e.x, e.y, paint)
            }
        }
        // Bold is turned off so it does not carry over to the paint's next use.
        paint.isFakeBoldText = false
    }

    private fun layout(page: PageVO, pageIndex: Int, totalPages: Int) {
        val out = page.graphicElements
        out.add(GraphicElement(page.heading, left, top + BookParser.headingBaseline(pageHeadingSize),
                pageHeadingSize, secondColor))
        if (showPageInfo) {
            val info = "$pageIndex / $totalPages"
            // The size is set before measuring so the centring matches the drawn text: width 400
            // and text 40 wide give x = left + 180.
            paint.textSize = pageHeadingSize
            out.add(GraphicElement(info, left + (width - paint.measureText(info)) / 2,
                    top + BookParser.footerBaseline(page.height, pageHeadingSize), pageHeadingSize, secondColor))
        }
        for (c in page.commands) {
            if (c.type == CommandType.Image) {
                // An unreadable image is dropped from the page; a decoded bitmap stays in the page
                // cache.
                val bitmap = runCatching { File(c.file).inputStream().use { BitmapFactory.decodeStream(it) } }
                        .getOrNull() ?: continue
                val x = left + (width - c.width) / 2
                out.add(GraphicElement(c.script, x, top + c.y, 0f, fontColor, bitmap = bitmap,
                        rect = RectF(x, top + c.y, x + c.width, top + c.y + c.height)))
            } else {
                // Each line pairs with the baseline at the same index.
                c.lines.forEachIndexed { i, line ->
                    out.add(GraphicElement(line, left, top + c.baselines[i], c.size, fontColor, c.bold))
                }
            }
        }
    }
}
