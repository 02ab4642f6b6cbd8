/*
 * Shows the details of the book in hand and downloads it on request. The caller must set that book
 * on ReaderApplication before starting this screen. The download button shows a progress dialog
 * and starts ZipFileDownloader, whose listener moves the bar. On success the listener shelves the
 * book, flags Home and opens BookReaderActivity on page 0. It passes on the chapter and section
 * this screen was started with.
 */
package com.sylanix.apps.en.india.history

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.en.india.history.data.BookData
import com.sylanix.apps.en.india.history.dialog.ProgressBarDialog
import com.sylanix.apps.en.india.history.util.ZipFileDownloader
import com.sylanix.apps.en.india.history.util.ZipFileDownloaderListener

/**
 * Shows app.bookData with a download action. The book is unzipped into filesDir/<bookId>/, put on
 * the shelf and opened in the reader at the ChapterId and SectionId extras.
 */
class BookPreviewActivity : AppCompatActivity() {
    private lateinit var app: ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_preview)
        app = application as ReaderApplication
        // With no book in hand the screen closes at once. finish() returns Unit, so this also ends
        // onCreate before any view is filled.
        val book = app.bookData ?: return finish()
        title = book.title
        findViewById<TextView>(R.id.bookPreviewTitle).text = book.title
        findViewById<TextView>(R.id.bookPreviewAuthor).text = book.author
        findViewById<TextView>(R.id.bookPreviewPublished).text = "Published: ${book.published}"
        findViewById<TextView>(R.id.bookPreviewDesc).text = book.desc
        showImage("https://books-cdn.example/books/store/english/${book.id}.png", findViewById(R.id.bookPreviewThumbnail))
        findViewById<Button>(R.id.bookPreviewDownload).setOnClickListener { download(book) }
    }

    private fun download(book: BookData) {
        val progressDialog = ProgressBarDialog(this)
        progressDialog.show()
        progressDialog.setDialog(getString(R.string.please_wait), "Downloading ${book.title}…")
        progressDialog.setProgress(0)
        // The archive name and the target folder both come from the book id. For example, book
        // 8002 gives 8002.zip and folder 8002, the folder that loadBookMeta later reads book.json
        // from.
        ZipFileDownloader(this, "${book.id}.zip", "${book.id}", 0, object : ZipFileDownloaderListener {
            override fun updateUI(percentage: Int) {
                progressDialog.setProgress(percentage)
            }

            override fun fileDownloadSuccess() {
                progressDialog.dismiss()
                // addBookToShelf writes a default record only for a new id, so a repeat download
                // keeps the saved reading place.
                app.addBookToShelf(book.id)
                app.hasBookDownloaded = true
                val reader = Intent(this@BookPreviewActivity, BookReaderActivity::class.java)
                reader.putExtra("BookId", book.id)
                // Missing extras fall back to section 1 and chapter 1, the same start that a new
                // shelf record holds.
                reader.putExtra("SectionId", intent.getIntExtra("SectionId", 1))
                reader.putExtra("ChapterId", intent.getIntExtra("ChapterId", 1))
                reader.putExtra("PageId", 0)
                startActivity(reader)
                // Finishing takes the preview off the back stack, so Back from the reader skips
                // it.
                finish()
            }

            override fun fileDownloadFailed(message: String) {
                progressDialog.dismiss()
                // The listener's message is not shown; the user always gets the generic
                // check-internet text.
                showMessageDialog(this@BookPreviewActivity, getString(R.string.download_failed), getString(R.string.check_internet_message))
            }
        }, true).execute("https://books-cdn.example/books/store/english/${book.id}.zip")
    }
}
