/*
 * Holds one laid-out command that BookParser produces and RenderingEngine turns into graphic
 * elements; fields a type does not use keep their defaults.
 */
package com.sylanix.apps.en.india.history.reader.data

import com.sylanix.apps.en.india.history.CommandType

/**
 * One command as laid out on its page. Text: the wrapped lines with their baselines (page
 * coordinates). Image: the file and its scaled box whose top is y.
 */
class CommandVO(
    val type: CommandType,
    val script: String,
    val size: Float = 0f,
    val lines: List<String> = emptyList(),
    val baselines: List<Float> = emptyList(),
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val file: String = ""
) {
    /**
     * Titles and headers draw with fake bold, the same setting BookParser measured them with when
     * wrapping.
     */
    val bold: Boolean get() = type == CommandType.Title || type == CommandType.Header
}
