// Stand-in for the book CDN (books-cdn.example, cdn.reader.example): serves stubs/cdn/files over a fake https handler.
package cdnstub

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object CdnStandIn {
    const val ROOT_PROPERTY = "cdn.root"
    private const val INSTALLED_PROPERTY = "cdnstub.installed"
    val HOSTS = setOf("books-cdn.example", "cdn.reader.example")

    /** The served folder: the cdn.root system property, else stubs/cdn/files under the working directory. */
    val root: File get() = File(System.getProperty(ROOT_PROPERTY) ?: "stubs/cdn/files")

    fun setRoot(dir: File) {
        System.setProperty(ROOT_PROPERTY, dir.absolutePath)
    }

    /** Routes https through the stand-in, once per JVM (the property guards against other class loaders). */
    fun install() {
        synchronized(System.getProperties()) {
            if (System.getProperty(INSTALLED_PROPERTY) != null) return
            try {
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") HttpsHandler() else null }
            } catch (e: Error) {
                // A factory is already set in this JVM.
            }
            System.setProperty(INSTALLED_PROPERTY, "true")
        }
    }

    /** The bytes for a path on a host, or null when there are none (a missing X.zip is zipped from folder X). */
    fun content(host: String, path: String): ByteArray? {
        val base = File(root, host).canonicalFile
        val file = File(base, path.trimStart('/')).canonicalFile
        if (!file.path.startsWith(base.path)) return null
        if (file.isFile) return file.readBytes()
        val dir = File(file.path.removeSuffix(".zip"))
        if (!file.name.endsWith(".zip") || !dir.isDirectory) return null
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach {
                zip.putNextEntry(ZipEntry(it.relativeTo(dir).invariantSeparatorsPath))
                zip.write(it.readBytes())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private class HttpsHandler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            // Hosts outside HOSTS fail with IOException instead of reaching the network.
            if (url.host !in HOSTS) throw IOException("No network: " + url.host)
            return Connection(url)
        }

        override fun openConnection(url: URL, proxy: Proxy?): URLConnection = openConnection(url)
    }

    private class Connection(url: URL) : HttpURLConnection(url) {
        private var body: ByteArray? = null

        override fun connect() {
            if (connected) return
            body = content(url.host, url.path)
            connected = true
        }

        override fun getResponseCode(): Int { connect(); return if (body != null) HTTP_OK else HTTP_NOT_FOUND }
        override fun getResponseMessage(): String { connect(); return if (body != null) "OK" else "Not Found" }

        override fun getInputStream(): InputStream {
            connect()
            return ByteArrayInputStream(body ?: throw FileNotFoundException(url.toString()))
        }

        /**
         * A missing file gives an empty error stream rather than a server's error body.
         */
        override fun getErrorStream(): InputStream? { connect(); return if (body == null) ByteArrayInputStream(ByteArray(0)) else null }
        override fun getContentLength(): Int = contentLengthLong.toInt()
        override fun getContentLengthLong(): Long { connect(); return body?.size?.toLong() ?: 0L }

        override fun getContentType(): String {
            connect()
            if (body == null) return "text/plain"
            return when (url.path.substringAfterLast('.')) {
                "json" -> "application/json"
                "png" -> "image/png"
                "zip" -> "application/zip"
                else -> "text/plain; charset=utf-8"
            }
        }

        /**
         * Only Content-Length and Content-Type are answered, and any other header gives null,
         * where a real connection returns what the server sent.
         */
        override fun getHeaderField(name: String?): String? = when (name?.lowercase()) {
            "content-length" -> contentLengthLong.toString()
            "content-type" -> contentType
            else -> null
        }

        override fun getHeaderFields(): Map<String, List<String>> =
            mapOf("Content-Length" to listOf(contentLengthLong.toString()), "Content-Type" to listOf(contentType))

        /**
         * Does nothing, since no socket is ever opened.
         */
        override fun disconnect() {}
        override fun usingProxy(): Boolean = false
    }
}
