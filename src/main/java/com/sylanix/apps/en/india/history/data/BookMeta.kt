/*
 * Plain holders for a book's table of contents, as ReaderApplication.loadBookMeta builds them.
 */
package com.sylanix.apps.en.india.history.data

/** A book's book.json: its title and the titles of its sections and their chapters. */
class BookMeta(val id: Int, val title: String, val sections: List<SectionMeta>)

class SectionMeta(val title: String, val chapters: List<String>)
