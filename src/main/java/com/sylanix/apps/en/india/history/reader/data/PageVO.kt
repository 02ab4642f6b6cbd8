/*
 * Page and drawing-element models: a page keeps its laid-out commands plus the element cache
 * RenderingEngine builds from them.
 */
package com.sylanix.apps.en.india.history.reader.data

import android.graphics.Bitmap
import android.graphics.RectF

/** heading is the chapter title; height is the page box height the page was laid out for. */
class PageVO(val heading: String, val height: Float) {
    /**
     * BookParser appends these in reading order; their y values are relative to the page box,
     * before RenderingEngine adds its top offset.
     */
    val commands = mutableListOf<CommandVO>()
    /** Drawing cache filled by RenderingEngine on first draw; cleared when colours change. */
    val graphicElements = mutableListOf<GraphicElement>()
}

/** A text line drawn at (x, y baseline), or an image when bitmap is set. */
class GraphicElement(
    val text: String,
    val x: Float,
    val y: Float,
    val size: Float,
    val color: Int,
    val bold: Boolean = false,
    val bitmap: Bitmap? = null,
    val rect: RectF? = null
)
