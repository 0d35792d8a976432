/*
 * Decides when to publish or recreate a microphone publication and keeps its attributes up to
 * date. Pause, hold, answer and reconnect events arrive through synchronized setters. publish runs
 * one call at a time under a mutex and reads that state to decide whether to act. It then asks a
 * MicrophoneGate to publish, removes any extra publications, and rewrites the attributes when the
 * stored hold word drifts or a reminder is due.
 */
package network.handsoff.phone.calls

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import network.handsoff.phone.seams.PcmTap

class MicrophonePublisher<P>(
    private val elapsedMs: () -> Long,
    disableTracks: () -> Unit,
    private val createDisabled: () -> Unit,
    private val publishDisabled: suspend () -> Boolean,
    private val publications: () -> List<P>,
    mutePublication: (P, Boolean) -> Unit,
    private val unpublish: (P) -> Unit,
    private val attributes: () -> Map<String, String>,
    private val updateAttributes: (Map<String, String>) -> Unit,
    val captureGate: MicrophoneCaptureGate = MicrophoneCaptureGate({ PcmTap { _, _, _, _, _, _, -> } }),
    answered: Boolean = true,
) {
    private val lock = Mutex()
    private val gate =
        MicrophoneGate(
            disableTracks,
            { muted -> publications().forEach { mutePublication(it, muted) } },
            captureGate::setAllowed,
            answered,
        )
    private var started = false
    private var reconnectAt = elapsedMs()
    private var paused = false
    private var holdWord: Pair<String, String>? = null
    // Set by reconnecting when the track was live and cleared only after a successful publish;
    // while it is set, being paused no longer forces a republish.
    private var sdkMayRepublish = false
    private var missingTicks = 0
    private var announcedAt: Long? = null

    @Synchronized
    fun setPaused(
        muted: Boolean,
        held: Boolean,
    ) {
        paused = muted || held
        gate.setPaused(muted, held)
    }

    fun publicationChanged() = gate.publicationChanged()

    fun setAnswered(value: Boolean) = gate.setAnswered(value)

    @Synchronized
    fun announceHold(
        held: Boolean,
        epoch: String,
    ) {
        holdWord = (if (held) "held" else "active") to epoch
    }

    @Synchronized
    fun reconnecting() {
        // Stays true once set: a later call while paused does not clear it.
        sdkMayRepublish = sdkMayRepublish || (started && !paused)
    }

    @Synchronized
    fun reconnected() {
        reconnectAt = elapsedMs()
        missingTicks = 0
        // Clearing announcedAt makes the next publish that finds the promise or caps attribute
        // missing send a reminder at once.
        announcedAt = null
    }

    suspend fun publish(maintenanceTick: Boolean = false) {
        lock.withLock {
            val missing = publications().isEmpty()
            // Once started, a missing publication is left to the SDK until it stays missing across maintenance ticks.
            val shouldRepublish =
                synchronized(this) {
                    when {
                        !missing -> missingTicks = 0
                        // Example: reconnected at 0 ms, started and unpaused; maintenance ticks at
                        // 3000 and 4000 ms with no publication raise missingTicks to 1 and then 2,
                        // and only the second tick republishes.
                        maintenanceTick && elapsedMs() - reconnectAt >= RECONNECT_GRACE_MS -> missingTicks++
                        elapsedMs() - reconnectAt < RECONNECT_GRACE_MS -> missingTicks = 0
                    }
                    !started || !missing || (paused && !sdkMayRepublish) || (maintenanceTick && missingTicks >= STABLE_MISSING_TICKS)
                }
            if (!shouldRepublish) return
            if (!gate.publish(
                    createDisabled = createDisabled,
                    publishDisabled = publishDisabled,
                    publicationExists = { publications().isNotEmpty() },
                    allowCreate = { synchronized(this) { !started || (paused && !sdkMayRepublish) || (maintenanceTick && missingTicks >= STABLE_MISSING_TICKS && elapsedMs() - reconnectAt >= RECONNECT_GRACE_MS) } },
                )
            ) return
            synchronized(this) {
                started = true
                missingTicks = 0
                sdkMayRepublish = false
            }
            publications().drop(1).forEach(unpublish)
            // Reads the list again, so attributes are touched only when exactly one publication
            // remains after trimming.
            if (publications().size != 1) return
            val attributes = attributes()
            val holdWord = synchronized(this) { holdWord }
            val wordDrifted = holdWord != null &&
                (
                    attributes[HOLD_ATTRIBUTE] != holdWord.first ||
                        attributes[HOLD_EPOCH_ATTRIBUTE].orEmpty() != holdWord.second
                )
            val audioPromised =
                attributes[AUDIO_PROMISE_ATTRIBUTE] == AUDIO_PROMISE_VALUE
            val holdEchoed = attributes[HOLD_CAPS_ATTRIBUTE] == HOLD_CAPS_VALUE
            val now = elapsedMs()
            var reminderDue = false
            if (!audioPromised || !holdEchoed) {
                synchronized(this) {
                    val last = announcedAt
                    // Example: announced at 10000 ms, the next reminder falls due at 40000 ms
                    // unless reconnected clears announcedAt first.
                    if (last == null || now - last >= HOLD_REMINDER_MS) {
                        announcedAt = now
                        reminderDue = true
                    }
                }
            }
            if (!reminderDue && !wordDrifted) return
            updateAttributes(
                LinkedHashMap(attributes).apply {
                    put(AUDIO_PROMISE_ATTRIBUTE, AUDIO_PROMISE_VALUE)
                    put(HOLD_CAPS_ATTRIBUTE, HOLD_CAPS_VALUE)
                    if (holdWord != null) {
                        put(HOLD_ATTRIBUTE, holdWord.first)
                        put(HOLD_EPOCH_ATTRIBUTE, holdWord.second)
                    } else if (attributes[HOLD_ATTRIBUTE] == null) {
                        put(HOLD_ATTRIBUTE, "active")
                    }
                },
            )
        }
    }

    companion object {
        private const val RECONNECT_GRACE_MS = 3_000L
        private const val HOLD_REMINDER_MS = 30_000L
        private const val STABLE_MISSING_TICKS = 2
    }
}
