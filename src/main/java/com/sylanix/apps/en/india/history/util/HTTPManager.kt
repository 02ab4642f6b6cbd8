/*
 * A small one-shot HTTP GET helper on HttpURLConnection, using a new thread for each call.
 */
package com.sylanix.apps.en.india.history.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

object HTTPManager {
    /**
     * Fetches the text at url on a background thread and hands the outcome to handler on the main
     * thread: success, the HTTP status (0 when no answer came) and the body of a 200 answer.
     */
    fun getText(context: Context, url: String, handler: (Boolean, Int, String?) -> Unit) {
        // Results are delivered on the main looper of the given context.
        val mainHandler = Handler(context.mainLooper)
        Thread {
            var code = 0
            // Any exception gives null text with whatever code was read: a 404 reports (false,
            // 404, null), and no connection reports (false, 0, null).
            val text = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    code = connection.responseCode
                    if (code == 200) connection.inputStream.bufferedReader().use { it.readText() } else null
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                null
            }
            mainHandler.post { handler(text != null, code, text) }
        }.start()
    }
}
