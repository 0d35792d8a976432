/*
 * Names the phone's trace events and turns one event plus its push context and clock readings into
 * a flat map, which json then renders as text through MiniJson. build reads the clock twice, once
 * for wall time and once for elapsed time, and measures elapsed time from the push's receipt.
 */
package network.handsoff.phone

/** The phone's trace vocabulary. */
object Events {
    const val ACK = "ack"
    const val PRESENT_FAILED = "present_failed"
    const val DROPPED = "dropped"
    const val ANSWER = "answer"
    const val DECLINE = "decline"
    const val END = "end"

    /** The hearing path's event — see [H1]. */
    const val H1_LIGHTS = "h1_lights"

    const val P2_TELECOM_ACTIVE = "p2_telecom_active"
    const val P2_FGS = "p2_fgs"
    const val P2_TOKEN = "p2_token"
    const val P2_ROOM_CONNECTED = "p2_room_connected"
    const val P2_FIRST_REMOTE_AUDIO = "p2_first_remote_audio"
    const val P2_FIRST_LOCAL_FRAME = "p2_first_local_frame"
    const val P2_ENDPOINT = "p2_endpoint"
    const val P2_MUTE = "p2_mute"
    const val P2_LEVELS = "p2_levels"
    const val P2_ROOM_EVENT = "p2_room_event"
    const val P2_ERROR = "p2_error"

    /**
     * Holds the eleven P2_ constants above in declaration order; a new P2_ constant is absent from
     * this list until it is added here too.
     */
    val P2_ALL =
        listOf(
            P2_TELECOM_ACTIVE,
            P2_FGS,
            P2_TOKEN,
            P2_ROOM_CONNECTED,
            P2_FIRST_REMOTE_AUDIO,
            P2_FIRST_LOCAL_FRAME,
            P2_ENDPOINT,
            P2_MUTE,
            P2_LEVELS,
            P2_ROOM_EVENT,
            P2_ERROR,
        )

    /**
     * Build one phone-local trace event.
     *
     * The phone's own keys are written after [extras], so an extra with the same key is
     * overridden.
     */
    fun build(
        event: String,
        ctx: PushContext,
        clock: ProbeClock,
        extras: Map<String, Any?> = emptyMap(),
    ): Map<String, Any?> =
        buildMap {
            putAll(extras)
            put("event", event)
            put("call_id", ctx.callId)
            put("phone_wall_ms", clock.wallMs())
            // Both readings must share one elapsed clock; pushed at 1000 and built at 1250, this
            // gives 250.
            put("elapsed_since_push_ms", clock.elapsedMs() - ctx.receivedElapsedMs)
            put("received_wall_ms", ctx.receivedWallMs)
            // With no send time, the key is left out rather than written as null.
            ctx.sentAtMs?.let { put("sent_at_ms", it) }
        }

    fun json(event: Map<String, Any?>): String = MiniJson.encode(event)
}
