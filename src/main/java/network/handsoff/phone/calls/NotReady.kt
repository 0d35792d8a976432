package network.handsoff.phone.calls

/** Why recording can't run. */
enum class NotReady(val reason: String) {
    /** The recorder could not start. */
    RECORDER_UNAVAILABLE("recorder_unavailable"),

    /** Not enough free storage. */
    LOW_STORAGE("low_storage"),

    /** The peer's recording agreement was never confirmed. */
    AGREEMENT_UNKNOWN(""),

    /** The peer refused recording. */
    AGREEMENT_REFUSED(""),

    ;

    /** The wire reason for a *crossed* call. Both agreement cases cross as [PEER_AGREEMENT_UNCONFIRMED]. */
    val crossedReason: String get() = when (this) {
        // Every entry is listed without else, so adding an entry fails to compile until its
        // crossed reason is chosen.
        LOW_STORAGE -> LOW_STORAGE.reason
        AGREEMENT_UNKNOWN, AGREEMENT_REFUSED -> PEER_AGREEMENT_UNCONFIRMED
        RECORDER_UNAVAILABLE -> RECORDER_UNAVAILABLE.reason
    }

    /** The reason for an ordinary `failed` report, or `null` for the agreement cases. */
    val ordinaryFailedReason: String? get() = when (this) {
        // Null here is what makes of reject the agreement cases, whose reason strings are empty.
        LOW_STORAGE, RECORDER_UNAVAILABLE -> reason
        AGREEMENT_UNKNOWN, AGREEMENT_REFUSED -> null
    }

    /** Everything but a refused agreement reports a failure. */
    val reportsFailed: Boolean get() = this != AGREEMENT_REFUSED

    companion object {
        const val PEER_AGREEMENT_UNCONFIRMED = "peer_agreement_unconfirmed"

        /** Looks up a recording-failure reason; agreement cases and unknown reasons give `null`. */
        fun of(reason: String?): NotReady? =
            entries.find { it.reason == reason && it.ordinaryFailedReason != null }
    }
}
