/*
 * A View that keeps one page plus its position and hands drawing to a RenderingEngine; it draws
 * nothing until both the page and the engine are set.
 */
package com.sylanix.apps.en.india.history.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.en.india.history.reader.data.PageVO
import com.sylanix.apps.en.india.history.reader.utils.RenderingEngine

/** One reader page; draws its PageVO through the shared RenderingEngine. */
class PaperView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var engine: RenderingEngine? = null
    private var page: PageVO? = null
    private var pageIndex = 0
    private var totalPages = 0

    val currentPage: PageVO? get() = page
    val currentPageIndex: Int get() = pageIndex
    val currentTotalPages: Int get() = totalPages

    fun setEngine(engine: RenderingEngine) {
        this.engine = engine
        invalidate()
    }

    /**
     * This does not invalidate; the value takes effect on the next draw, such as the one setPage
     * triggers.
     */
    fun setTotalPages(totalPages: Int) {
        this.totalPages = totalPages
    }

    /**
     * Like setTotalPages, this waits for a later draw, and a page whose elements are already
     * cached keeps its old footer numbers.
     */
    fun setPageIndex(pageIndex: Int) {
        this.pageIndex = pageIndex
    }

    fun setPage(page: PageVO) {
        this.page = page
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = page ?: return
        engine?.draw(canvas, p, pageIndex, totalPages)
    }
}
