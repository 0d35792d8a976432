package network.handsoff.phone.calls

/**
 * The timeout defaults to 10,000 ms; query pairs keep their order and may repeat keys.
 */
data class HttpRequest(
    val method: String,
    val path: String,
    val query: List<Pair<String, String>> = emptyList(),
    val body: String? = null,
    val timeoutMs: Int = 10_000,
    /** Value for the Authorization header, or null for none. */
    val authorization: String? = null,
    /** Whether the request asks for a response that bypasses caches. */
    val noCache: Boolean = false,
    /** Whether the device credentials' authorization goes with the request. */
    val authorize: Boolean = true,
)
