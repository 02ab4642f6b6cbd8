/*
 * Three callbacks: progress from 0 to 100, then exactly one of success or failure.
 */
package com.sylanix.apps.en.india.history.util

/** ZipFileDownloader reports to this on the main thread. */
interface ZipFileDownloaderListener {
    fun updateUI(percentage: Int)
    fun fileDownloadSuccess()
    fun fileDownloadFailed(message: String)
}
