package network.handsoff.phone

/** Parses a token reply JSON into a [TokenReply].
 *  returns null if either field is missing or blank. */
object TokenReplyParser {
    fun parse(json: String): TokenReply? {
        val token = MiniJson.stringField(json, "token") ?: return null
        val url = MiniJson.stringField(json, "url") ?: return null
        // Blank values are treated the same as missing ones, so callers only ever see usable
        // fields.
        if (token.isBlank() || url.isBlank()) return null
        return TokenReply(url, token)
    }
}
