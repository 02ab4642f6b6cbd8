/*
 * A chapter's title with its pages in reading order, as BookParser.loadChapter builds them.
 */
package com.sylanix.apps.en.india.history.reader.data

class ChapterVO(val title: String, val pages: List<PageVO>)
