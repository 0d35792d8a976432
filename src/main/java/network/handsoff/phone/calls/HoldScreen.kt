package network.handsoff.phone.calls

import network.handsoff.phone.core.Words

/**
 * The line shown for each hold state. [PEER_HOLD] names the peer via [lineFor].
 */
enum class HoldScreen(val line: String?) {
    NONE(null),
    ON_HOLD("On hold"),
    /**
     * Its text depends on the peer name, so it has no fixed line.
     */
    PEER_HOLD(null),
    RESUME_FAILED("Audio unavailable");

    /**
     * NONE and PEER_HOLD fall back to line, which is null.
     */
    fun lineFor(peerName: String): String? =
        if (this === PEER_HOLD) Words.peerHold(peerName) else line

    companion object {
        /** The label of the resume action. */
        const val RESUME_WORD = "Resume"
    }
}
