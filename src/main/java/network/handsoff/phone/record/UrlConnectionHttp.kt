/*
 * Implements HttpClient over HttpURLConnection. `request` sends an in-memory body, and
 * `requestFile` streams the byte range [from, until) of a file. Both go through `send`, which
 * configures the connection, streams a fixed-length body when there is one, reads the whole
 * response, and disconnects in a finally block.
 */
package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import network.handsoff.phone.calls.BuildHeader

/// The real `HttpClient`, over `HttpURLConnection`.
internal object UrlConnectionHttp : HttpClient {
    /**
     * A null body gives a null length, so `send` skips the output stream and the `body!!` writer
     * is never called.
     */
    override fun request(
        method: String, url: String, headers: Map<String, String>,
        body: ByteArray?, timeoutMs: Int,
    ): HttpResult = send(method, url, headers, body?.size?.toLong(), timeoutMs) { out -> out.write(body!!) }

    /**
     * The sent range runs from `from` up to but not including `until`: from 100 and until 250
     * announce and write 150 bytes.
     */
    override fun requestFile(
        method: String, url: String, headers: Map<String, String>,
        file: File, from: Long, until: Long, timeoutMs: Int,
    ): HttpResult = send(method, url, headers, until - from, timeoutMs) { out ->
        RandomAccessFile(file, "r").use { raw ->
            raw.seek(from)
            // The buffer holds 65536 bytes, and each read asks for at most what remains, so no
            // byte at or past `until` is sent.
            val buffer = ByteArray(1 shl 16)
            var remaining = until - from
            while (remaining > 0) {
                val n = raw.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                // The file ended before `until`: the announced length can no longer be met.
                if (n < 0) throw IOException("the file got shorter while it was being sent")
                // Only the n bytes actually read are written, because a read can return fewer than
                // requested.
                out.write(buffer, 0, n)
                remaining -= n
            }
        }
    }

    private fun send(
        method: String, url: String, headers: Map<String, String>,
        length: Long?, timeoutMs: Int, write: (OutputStream) -> Unit,
    ): HttpResult {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            for ((name, value) in headers) connection.setRequestProperty(name, value)
            // This is set after the caller's headers, so it replaces any X-HON-Build value the
            // caller passed.
            connection.setRequestProperty("X-HON-Build", BuildHeader.value())
            // Fixed-length streaming needs exactly `length` bytes written; that is why
            // `requestFile` throws when the file runs short.
            if (length != null) {
                connection.doOutput = true
                // streaming, so the body is never buffered whole.
                connection.setFixedLengthStreamingMode(length)
                connection.outputStream.use { write(it) }
            }
            // Reading responseCode sends the request if it has not gone out yet, then waits for
            // the status.
            val code = connection.responseCode
            // Error bodies come from `errorStream`; a missing stream reads as an empty body.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            return HttpResult(code, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }
}
