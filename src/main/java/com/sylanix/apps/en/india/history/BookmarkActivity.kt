/*
 * Builds a two-line list of the saved bookmarks from ReaderApplication.bookmarks, one row per
 * record, with the section and chapter titles above the excerpt. The same list feeds the adapter
 * and the click handler, so a row's position is also the index of its bookmark.
 */
package com.sylanix.apps.en.india.history

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Lists the bookmarks that the reader stored; a tap opens the reader on that page. */
class BookmarkActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        title = "Bookmarks"
        val app = application as ReaderApplication
        val bookmarks = app.bookmarks
        val list = findViewById<ListView>(R.id.listView)
        list.emptyView = findViewById<TextView>(R.id.listEmptyText).apply { text = "You have no bookmarks yet." }
        val rows = bookmarks.map { mapOf("title" to "${it.sectionTitle}: ${it.chapterTitle}", "text" to it.excerpt) }
        list.adapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, arrayOf("title", "text"), intArrayOf(android.R.id.text1, android.R.id.text2))
        list.setOnItemClickListener { _, _, position, _ ->
            val bookmark = bookmarks[position]
            // The reader takes its book from the app, so the book is set from the store first. If
            // no store entry has that id, the book in hand becomes null.
            app.setBookData(bookmark.bookId)
            val intent = Intent(this, BookReaderActivity::class.java)
            bookmark.setValuesToIntent(intent)
            startActivity(intent)
        }
    }
}
