package network.handsoff.phone.calls

/**
 * The rule for which strings are a person's address, and the names built from one.
 */
object CallHandle {
    /**
     * An address is `phrase@machine` — one token, no whitespace, and exactly one `@` with text on
     * both sides.
     */
    fun isAddress(s: String?): Boolean {
        if (s.isNullOrEmpty()) return false
        if (s.any { it.isWhitespace() }) return false
        // "a@b@c" splits into three parts and is rejected, and "@b" is rejected because its first
        // part is empty.
        val parts = s.split('@')
        return parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()
    }

    /** The address a wire handle carries, or null when it carries none. */
    fun address(wire: String?): String? = wire?.trim()?.takeIf(::isAddress)

    /** The mailto: URI naming a person by address. */
    fun personUri(address: String): String = "mailto:$address"

    /**
     * The name a call is registered under: outgoing calls by person id, incoming calls by address,
     * or by call id when there is no address.
     */
    fun telecomPart(
        outgoing: Boolean,
        personId: String?,
        callId: String,
        address: String?,
    ): String =
        when {
            outgoing -> (personId ?: "x") + "@calls.example"
            address == null -> "$callId@calls.example"
            else -> address
        }
}
