package network.handsoff.phone.calls

/**
 * The server's answer about consent with [with]: our row (`mine`), the peer's row
 * (`theirs`), the server time in seconds and the cutoff data.
 */
data class ConsentReply(
    val with: String,
    val mine: PeerConsent?,
    val theirs: PeerConsent?,
    val nowSec: Double?,
    val cutoff: Map<String, Any?>?
)
