package network.handsoff.phone.calls

import network.handsoff.phone.seams.EndReason

/**
 * How a call ended, for our own records.
 *
 * Several kinds map to the same [EndReason] through [endReason]; for example FAILED and
 * UNCONFIRMED both become [EndReason.FAILED], so they are only told apart here.
 */
enum class EndKind {
    HUNG_UP_HERE, HUNG_UP_THERE,
    CANCELLED_HERE, CANCELLED_THERE,
    DECLINED_HERE, DECLINED_THERE,
    NO_ANSWER, BUSY, UNCONFIRMED, FAILED, MEDIA_FAILED,

    COULD_NOT_REACH,

    COULD_NOT_START,

    /** Far audio stopped arriving mid-call; reported as [EndReason.HUNG_UP_HERE]. */
    FAR_AUDIO_GONE,
    ;

    /**
     * Coarser reason reported outside; several kinds share one value.
     */
    val endReason: EndReason
        get() = when (this) {
            HUNG_UP_HERE,
            CANCELLED_HERE,
            FAR_AUDIO_GONE,
            -> EndReason.HUNG_UP_HERE
            // An unanswered call is reported as if the far side hung up.
            HUNG_UP_THERE, CANCELLED_THERE, NO_ANSWER -> EndReason.HUNG_UP_THERE
            DECLINED_HERE, DECLINED_THERE -> EndReason.DECLINED
            // Busy, unconfirmed and every failure to reach, start or carry media are all reported
            // as FAILED.
            BUSY,
            UNCONFIRMED,
            FAILED,
            MEDIA_FAILED,
            COULD_NOT_REACH,
            COULD_NOT_START,
            -> EndReason.FAILED
        }
}
