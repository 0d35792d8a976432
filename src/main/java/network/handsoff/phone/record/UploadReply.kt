package network.handsoff.phone.record

/**
 * The switchboard's reply to an upload: its status, and what it says it holds.
 */
data class UploadReply(
    val status: Int,
    val offset: Long? = null,
    val verified: Boolean? = null,
    val error: String? = null,
    /** Ranges the switchboard already holds, each a pair of numbers. */
    val have: List<List<Long>>? = null,
) {
    companion object {
        /**
         * A body that is not a JSON object gives a reply with only the status set.
         */
        fun of(status: Int, body: String): UploadReply {
            val o = Json.obj(body)
            return UploadReply(
                status = status,
                offset = Json.asLong(o?.get("offset")),
                verified = o?.get("verified") as? Boolean,
                error = o?.get("error") as? String,
                have = Json.asList(o?.get("have"))?.mapNotNull { r ->
                    Json.asList(r)?.mapNotNull { Json.asLong(it) }?.takeIf { it.size == 2 }
                },
            )
        }
    }
}
