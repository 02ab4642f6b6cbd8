/*
 * Searches the in-memory store for the keyword the caller passed and lists the matching books by
 * title and author. Books are gathered from every category, deduplicated by id and matched without
 * regard to case. A tap sets the book in hand and opens the reader or the preview, depending on
 * whether the shelf holds the book.
 */
package com.sylanix.apps.en.india.history

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.en.india.history.data.BookData

/** The store's books whose title, author or description hold the KEYWORD extra. */
class StoreSearchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        val keyword = intent.getStringExtra("KEYWORD") ?: ""
        title = "Search: $keyword"
        val app = application as ReaderApplication
        // distinctBy keeps the first listing of a book that appears in several categories, so each
        // book shows once.
        val books = app.storeData.categories.flatMap { it.pageData }.filterIsInstance<BookData>().distinctBy { it.id }
            .filter { book -> listOf(book.title, book.author, book.desc).any { it.contains(keyword, ignoreCase = true) } }
        val list = findViewById<ListView>(R.id.listView)
        list.emptyView = findViewById<TextView>(R.id.listEmptyText).apply { text = "No books found for \"$keyword\"." }
        val rows = books.map { mapOf("title" to it.title, "author" to it.author) }
        list.adapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, arrayOf("title", "author"), intArrayOf(android.R.id.text1, android.R.id.text2))
        // Opens a book as a tap on Home does: a shelf book in the reader at its place, others in the preview.
        list.setOnItemClickListener { _, _, position, _ ->
            val book = books[position]
            app.setBookData(book)
            // The same books list feeds the rows and this lookup, so position indexes the tapped
            // book.
            val shelfBook = app.getShelfBooks().find { it.bookId == book.id }
            val intent = Intent(this, if (shelfBook != null) BookReaderActivity::class.java else BookPreviewActivity::class.java)
            // Only a shelf book passes its saved place and settings. The preview gets no extras,
            // so it falls back to section 1 and chapter 1.
            shelfBook?.setValuesToIntent(intent)
            startActivity(intent)
        }
    }
}
