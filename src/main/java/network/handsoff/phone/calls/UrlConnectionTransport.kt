/*
 * Sends an HttpRequest over HttpURLConnection and returns its status and body text. The URL is
 * built from baseUrl, path and an encoded query, then timeouts, method and headers are set and any
 * body is written as UTF-8. Error statuses come back as a response rather than an exception, and
 * the connection is disconnected on every exit.
 */
package network.handsoff.phone.calls

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class UrlConnectionTransport : Transport {
    override fun send(baseUrl: String, request: HttpRequest): HttpResponse? {
        val qs = if (request.query.isEmpty()) "" else
            "?" + request.query.joinToString("&") { (key, value) -> "${enc(key)}=${enc(value)}" }
        val url = URL("${baseUrl.trimEnd('/')}/${request.path.trimStart('/')}$qs")
        val conn = url.openConnection() as HttpURLConnection
        return try {
            // Connect timeout is capped at 8 s; the read timeout uses the full request timeout.
            conn.connectTimeout = minOf(request.timeoutMs, 8000)
            conn.readTimeout = request.timeoutMs
            conn.requestMethod = request.method
            if (request.noCache) conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-HON-Knows", KNOWS)
            request.authorization?.let { conn.setRequestProperty("Authorization", it) }
            // Build identifier header.
            conn.setRequestProperty(BuildHeader.NAME, BuildHeader.value())

            if (request.body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(request.body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // getInputStream throws for 4xx/5xx codes, so those bodies are read from the error
            // stream, which may be null and then gives "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            HttpResponse(code, body)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * URLEncoder form-encodes, so a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    companion object {
        const val KNOWS = "busy,words2,words4,words6,words7,words8"
    }
}
