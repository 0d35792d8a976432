package network.handsoff.phone.calls

/**
 * Whether a call counts as troubled. A decline or cancellation made here
 * never does.
 */
fun callTroubled(
    end: CallPhase.Ended,
    sawFailure: Boolean,
    recordingFailed: Boolean,
) = end.kind !in setOf(EndKind.CANCELLED_HERE, EndKind.DECLINED_HERE) && (
    end.support ||
    sawFailure ||
    recordingFailed ||
    end.kind == EndKind.FAR_AUDIO_GONE
)

/** The end text to show, or null when none is needed. */
fun callEndNotice(role: CallSession.Role, end: CallPhase.Ended): String? = end.text.takeIf {
    // Media failure and far audio loss always show their text; a caller also sees it for every end
    // except a plain hang-up, cancel or decline.
    end.kind in setOf(EndKind.MEDIA_FAILED, EndKind.FAR_AUDIO_GONE)
        || (role == CallSession.Role.CALLER && end.kind !in setOf(
            EndKind.HUNG_UP_HERE, EndKind.HUNG_UP_THERE,
            EndKind.CANCELLED_HERE, EndKind.DECLINED_HERE,
        ))
}
