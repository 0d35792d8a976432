package network.handsoff.phone

/** A parsed token reply: the server [url] and the [token] for it. */
data class TokenReply(val url: String, val token: String)
