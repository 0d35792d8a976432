/*
 * Bundles a call id, caller id and name, media URL and token.
 */
package network.handsoff.phone.calls

data class MediaTicket(
    val callId: String,
    val fromId: String,
    val fromName: String,
    val mediaUrl: String,
    val mediaToken: String,
)
