package network.handsoff.phone.record

/**
 * The consent poll's reply: the server clock, any cutoffs, and the other party's standing.
 */
class ConsentReply(
    /** Server clock as of this reply; null when the body carries none. */
    val now: Double?,
    val cutoff: CallCutoffs?,
    /** The other party's consent as the server holds it. */
    val theirs: Standing? = null,
) {
    class Standing(val agreed: Boolean, val revoked: Boolean, val version: Int)

    /**
     * Holds only for an explicit agreement that is not revoked and has version 1 or higher. A
     * missing standing, agreed absent, or version absent (read as 0) all count as not standing.
     */
    val theirAgreementStands: Boolean
        get() = theirs != null && theirs.agreed && !theirs.revoked && theirs.version >= 1

    companion object {
        fun parse(text: String): ConsentReply? {
            val o = Json.obj(text) ?: return null
            val cutoff = Json.asObject(o["cutoff"])
            val theirs = Json.asObject(o["theirs"])
            return ConsentReply(
                now = Json.asDouble(o["now"]),
                cutoff = cutoff?.let {
                    // A cutoff object is kept even when both sides fail to parse, so cutoff can be
                    // non-null with both views null.
                    CallCutoffs(
                        mine = CutoffView.fromTree(it["mine"]),
                        theirs = CutoffView.fromTree(it["theirs"]),
                    )
                },
                theirs = theirs?.let {
                    // Any string in revokedAt counts as revoked, whatever its content; a
                    // non-string value does not.
                    Standing(
                        agreed = it["agreed"] as? Boolean ?: false,
                        revoked = it["revokedAt"] is String,
                        version = Json.asInt(it["version"]) ?: 0,
                    )
                },
            )
        }
    }
}
