package network.handsoff.phone.calls

import network.handsoff.phone.seams.RecordingHandle

// Small nested value types of the CallSession class: far-end audio state,
// consent planning, peer history, and unrecorded-event notes.
class CallSession {

    /**
     * A snapshot of the far end as seen on one poll; each flag is read independently, so audio can
     * be true while reconnecting is also true.
     */
    internal data class FarAudioState(
        val present: Boolean,
        val audio: Boolean,
        val reconnecting: Boolean,
        val alwaysPublished: Boolean,
    )

    private class OpeningPlan(
        val h: RecordingHandle,
        val read: ConsentFlow.Read,
        val now: Long,
        val answeredAt: Long,
    )

    /**
     * Built per far end from its first sighting; saidActive and joinHeldSinceMs change on later
     * polls while seenAtMs stays fixed.
     */
    private class PeerHistory(
        val seenAtMs: Long,
        var saidActive: Boolean = false,
        // Poll time this far end first announced kept audio, or null
        // whenever it isn't announcing it.
        var joinHeldSinceMs: Long? = null,
    )

    private class Prep(val unready: Unready?)

    /**
     * Notes an event that was not recorded, keeping both t and wall so it can be placed later.
     */
    private class Unwritten(val t: Double, val wall: Double, val what: String)

    /**
     * Outcome of one edge report-out.
     *
     *  - [ACKNOWLEDGED]: the relay wrote it down. Stop retrying; owe nothing.
     *  - [UNACKNOWLEDGED]: no conclusion — try again.
     *  - [OVER]: the relay has no such call — it already concluded, or never
     *    heard of it. There is nothing left to report.
     */
    private enum class Report {
        ACKNOWLEDGED,
        OVER,
        UNACKNOWLEDGED,
    }

    enum class Role {
        CALLER,
        CALLEE,
    }
}
