package network.handsoff.phone

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Sends probe `POST`s on a background daemon pool, so the caller never blocks.
 *
 * Only a transport [IOException] is retried, up to [ATTEMPTS] tries in all.
 * Any HTTP response, including an error status, is final. A request the
 * connection rejects locally as [IllegalArgumentException] is reported once
 * and never retried.
 */
class Uploader(
    private val baseUrl: () -> String,
    private val clock: ProbeClock,
    private val offset: ClockOffset,
    private val log: EventLog,
    private val token: () -> String? = { null },
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    /**
     * Receives the path and outcome of every answered request, of every
     * invalid one, and of the last failed attempt; not of the attempts before it.
     */
    private val onResult: (path: String, ok: Boolean, detail: String) -> Unit,
) {
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "probe-upload").apply { isDaemon = true }
    }

    /** `POST`s accepted but not yet finished; each one is ended once its sending is done. */
    val inFlight = InFlight()

    /** Queues a JSON `POST` of [body] to [path]; [label] only tags the log lines. */
    fun post(path: String, body: String, label: String) {
        val base = baseUrl().trimEnd('/')
        val url = "$base$path"
        // The run token is taken when the request is queued, not when it is sent, so a retry
        // reuses the same token.
        inFlight.begin()
        val runToken = token()
        pool.execute {
            try {
                send(url, runToken, path, body, label)
            } finally {
                inFlight.end()
            }
        }
    }

    private fun send(url: String, runToken: String?, path: String, body: String, label: String) {
        // Up to ATTEMPTS tries, waiting a little longer after each failure.
        for (attempt in 1..ATTEMPTS) {
            if (sendOnce(url, runToken, path, body, label, attempt)) break
            // The waits grow linearly: one second after the first failure and two after the
            // second, with no wait after the last attempt.
            if (attempt < ATTEMPTS) Thread.sleep(RETRY_MS * attempt)
        }
    }

    /** One attempt. Returns true when the request constructed and ran (resolved
     * or fails) and therefore needs no retry; false only on a transport
     * [IOException], so [send] retries nothing else. */
    private fun sendOnce(
        url: String,
        runToken: String?,
        path: String,
        body: String,
        label: String,
        attempt: Int,
    ): Boolean {
        // The send time is taken before the connection opens, so the round trip includes
        // connecting and writing the body.
        val sent = clock.wallMs()
        val connection = try {
            openConnection(URL(url))
        } catch (e: IOException) {
            logIoFailure(e, path, label, attempt)
            return false
        } catch (e: IllegalArgumentException) {
            logInvalid(path, label, runToken)
            return true
        }
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Redirects are not followed, so a 3xx status is reported as the final answer.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            if (runToken != null) connection.setRequestProperty("X-HON-Probe-Token", runToken)
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // A non-2xx status reads the error stream, which may be null; that case leaves the
            // text empty.
            val responseStream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = responseStream?.bufferedReader()?.use { it.readText() } ?: ""
            val arrived = clock.wallMs()
            if (code in 200..299) {
                // Only a successful response updates the clock offset, and only when it carries a
                // numeric server_ms, using both local timestamps around it.
                MiniJson.longField(text, "server_ms")?.let { offset.update(sent, arrived, it) }
            }
            val rtt = arrived - sent
            val suffix = if (attempt > 1) " (attempt $attempt)" else ""
            log.line("POST $path $label -> $code in $rtt ms$suffix")
            onResult(path, code in 200..299, "HTTP $code")
            return true
        } catch (e: IOException) {
            logIoFailure(e, path, label, attempt)
            return false
        } catch (e: IllegalArgumentException) {
            // An invalid request, such as a header value carrying a control
            // character, fails as an [IllegalArgumentException] rather than an
            // [IOException]. Retrying can't help, so it is reported once.
            logInvalid(path, label, runToken)
            return true
        } finally {
            // The connection is released after every attempt, successful or not, so a retry always
            // opens a fresh one.
            connection.disconnect()
        }
    }

    private fun logIoFailure(e: IOException, path: String, label: String, attempt: Int) {
        // Only the exception's class name is logged and reported, never its message.
        log.line("POST $path $label FAILED (attempt $attempt of $ATTEMPTS) ${e.javaClass.simpleName}")
        // Only the last failed attempt is reported, so a caller sees one result per request.
        if (attempt == ATTEMPTS) onResult(path, false, e.javaClass.simpleName)
    }

    private fun logInvalid(path: String, label: String, runToken: String?) {
        // Only whether a token was set is logged, never the token itself.
        log.line("POST $path $label FAILED invalid request; probe token set=${runToken != null}")
        onResult(path, false, "Invalid request")
    }

    private companion object {
        // Three attempts at most: the first try and two retries.
        const val ATTEMPTS = 3
        const val RETRY_MS = 1_000L
        const val TIMEOUT_MS = 4_000
    }
}
