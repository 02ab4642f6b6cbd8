/*
 * execute runs download and then unzip on a new thread, and posts progress, success or failure to
 * the listener through the main looper. Any exception, a non-200 answer included, ends in
 * fileDownloadFailed with its message, and success is posted only after the archive is unpacked.
 */
package com.sylanix.apps.en.india.history.util

import android.content.Context
import android.os.Handler
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Downloads a zip to folder/fileName, reporting the percentage of size (the expected byte count,
 * used when the server gives none), then unzips it into that folder and deletes the zip. With
 * inFilesDir the folder is taken relative to the app's filesDir ("" is filesDir itself).
 */
class ZipFileDownloader(
    context: Context,
    private val fileName: String,
    folder: String,
    private val size: Int,
    private val listener: ZipFileDownloaderListener,
    inFilesDir: Boolean
) {
    private val dir = if (inFilesDir) File(context.filesDir, folder) else File(folder)
    private val mainHandler = Handler(context.mainLooper)

    fun execute(url: String) {
        Thread {
            try {
                download(url)
                mainHandler.post { listener.fileDownloadSuccess() }
            } catch (e: Exception) {
                mainHandler.post { listener.fileDownloadFailed(e.message ?: e.toString()) }
            }
        }.start()
    }

    private fun download(url: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        val zipFile = File(dir, fileName)
        try {
            // A non-200 status is turned into an exception so that execute reports a failure.
            if (connection.responseCode != 200) {
                throw IOException("$url answered ${connection.responseCode}")
            }
            // The expected size is used only when the server gives no length; if both are 0,
            // progress stays at 0.
            val total = if (connection.contentLength > 0) connection.contentLength else size
            // A book's folder does not exist before its first download, so it is made here.
            dir.mkdirs()
            connection.inputStream.use { input ->
                FileOutputStream(zipFile).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var done = 0L
                    // Starting at -1 makes the first chunk post 0%, and after that a post is made
                    // only when the percentage changes, so 101 posts at most.
                    var reported = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // done is a Long so done * 100 cannot overflow on large files. 16,384 of
                        // 2,000,000 bytes gives 0%, and the cap keeps a body longer than total at
                        // 100.
                        val percentage = if (total > 0) (done * 100 / total).toInt().coerceAtMost(100) else 0
                        if (percentage != reported) {
                            reported = percentage
                            mainHandler.post { listener.updateUI(percentage) }
                        }
                    }
                }
            }
        } finally {
            // The connection is closed before unzipping, whether the copy succeeded or not.
            connection.disconnect()
        }
        // The zip is deleted only after unzip returns, so it stays on disk when unpacking throws.
        unzip(zipFile)
        zipFile.delete()
    }

    private fun unzip(zipFile: File) {
        ZipInputStream(zipFile.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Entry names are taken as paths under dir.
                val target = File(dir, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    // copyTo reads only up to the end of the current entry.
                    FileOutputStream(target).use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
