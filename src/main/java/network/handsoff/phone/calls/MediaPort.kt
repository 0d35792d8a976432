package network.handsoff.phone.calls

import network.handsoff.phone.TraceWriter
import network.handsoff.phone.seams.PcmTap

/**
 * The media/audio half of the call manager: the room connection and everything on the
 * microphone/speaker side — connect/close, far-end playout, and the outgoing-audio send gate.
 */
interface MediaPort {
    // ── connection ───────────────────────────────────────────────────────────────
    suspend fun connect(url: String, token: String)
    fun callLive()
    /**
     * By default neither the peer's sid nor its hold word is known.
     */
    fun peerWord(): Pair<String?, String?> = null to null
    /** Mark this call answered. */
    fun answered() {}

    /**
     * These defaults report capture and the far path as ready, with no hearing trouble seen.
     */
    val canWarmCapture: Boolean get() = true
    fun captureNotReady(): String? = null
    fun farPathNotReady(): String? = null
    val sawHearingFailure: Boolean get() = false
    fun freezeHearingTrouble(): Boolean = false
    fun rearmFirstFarSound()
    fun openMic()
    fun setMuted(muted: Boolean)
    val hearingLasted: Boolean get() = false
    fun close()

    // ── far-end playout ──────────────────────────────────────────────────────────
    fun setFarAudio(on: Boolean)
    /**
     * By default nothing is kept for the tap.
     */
    fun keepOwnAtAnswer(tap: PcmTap, zeroMs: Long) {}
    fun clearOwnAtAnswer(tap: PcmTap) {}
    /** By default only marks the call answered. */
    fun answered(fromSeconds: Double, callStartElapsedMs: Long) {
        // By default both times are ignored.
        answered()
    }
    fun announceHold(held: Boolean, epoch: String) {}

    // ── outgoing audio ───────────────────────────────────────────────────────────
    fun setHeld(held: Boolean)

    // ── callbacks ────────────────────────────────────────────────────────────────
    var onFirstFarSound: () -> Unit
    var onFarAudioState: (present: Boolean, audio: Boolean, reconnecting: Boolean, alwaysPublished: Boolean) -> Unit
    /**
     * The default getter always returns null and the setter discards the value, so assigning a
     * callback does nothing unless overridden.
     */
    var onPeerWord: ((sid: String?, holdWord: String?) -> Unit)?
        get() = null
        set(value) {}
    var onPeerLook: (() -> Unit)?
        get() = null
        set(value) {}
    var onResumeState: ((failed: Boolean, line: String) -> Unit)?
        get() = null
        set(value) {}
    fun setPeerHeld(peerHeld: Boolean) {}

    // ── observability ────────────────────────────────────────────────────────────
    /** Route the pipeline's [TraceWriter] events. */
    fun traceTo(writer: TraceWriter?) = Unit
}
