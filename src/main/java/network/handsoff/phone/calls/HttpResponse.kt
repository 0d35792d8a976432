/*
 * Pairs an HTTP status code with the response body as text.
 */
package network.handsoff.phone.calls

data class HttpResponse(
    val status: Int,
    val body: String,
)
