package network.handsoff.phone.record

import java.io.File
import java.io.IOException

/** One HTTP exchange at a time; a transport failure throws, any status comes back as a result. */
interface HttpClient {
    @Throws(IOException::class)
    fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?, timeoutMs: Int): HttpResult

    /** Sends bytes [from] until [until] (exclusive) of [file] as the body, without reading them all in. */
    @Throws(IOException::class)
    fun requestFile(
        method: String, url: String, headers: Map<String, String>,
        file: File, from: Long, until: Long, timeoutMs: Int,
    ): HttpResult
}

/** A status and the raw body, from the error stream when the status is 400 or above. */
class HttpResult(val status: Int, val body: ByteArray) {
    val text: String get() = String(body, Charsets.UTF_8)
}
