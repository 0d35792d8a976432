/*
 * Serves as a local test control surface that turns broadcast intents into probe actions. A ring
 * request builds a RingMessage and asks Probe.gate to decide on it, then either emits a "dropped"
 * event or starts RingService in the foreground, with a refused start reported as
 * "present_failed". The other handlers check intent extras and write the accepted values into the
 * shared H1Inject and H1Debug state. Each change is logged through Probe.log, and the input-mode
 * and debug handlers also note it into H1Debug.session when a session exists.
 */
package network.handsoff.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.core.content.ContextCompat
import network.handsoff.phone.core.OutputRoute

/** Local test control surface. */
class ControlReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
    }

    private fun ring(context: Context, intent: Intent) {
        // Both clocks are read back to back so the push context pairs a wall stamp with an elapsed
        // stamp taken at the same moment.
        val wall = Probe.clock.wallMs()
        val elapsed = Probe.clock.elapsedMs()
        // A missing or blank call_id falls back to "p3-control-" plus the wall stamp; expiry is
        // whole seconds, e.g. wall 10_000_500 ms gives 10_000 + 45 = 10_045.
        val msg = RingMessage(
            callId = intent.getStringExtra("call_id").orEmpty().ifBlank { "p3-control-$wall" },
            callerName = intent.getStringExtra("caller_name") ?: "HON probe P3",
            expiresAtSec = wall / 1000 + 45,
            sentAtMs = wall,
        )
        // The message is created locally, so its sent stamp and the receive stamps all come from
        // the same instant.
        val push = PushContext(msg.callId, msg.sentAtMs, wall, elapsed)
        when (val d = Probe.gate.decide(msg)) {
            is Decision.Drop -> Probe.emit("dropped", push, mapOf("reason" to d.reason.wire))
            Decision.Present -> {
                // A refused service start goes through the present_failed path instead of
                // crashing the receiver.
                try {
                    // The intent carries both the message and the push context, so the service
                    // reports against the same stamps.
                    ContextCompat.startForegroundService(
                        context, RingService.ringIntent(context, msg, push),
                    )
                    Probe.log.line("control RING ${msg.callId} -> service start requested")
                } catch (e: IllegalStateException) {
                    Probe.emit("present_failed", push,
                        mapOf("reason" to "start_service: ${e.javaClass.simpleName}: ${e.message}"))
                }
            }
        }
    }

    /** Input-mode selection: "real", "voice" or "zeros". */
    private fun h1Mic(intent: Intent) {
        // Matching ignores case; a missing extra matches nothing, because equals with null is
        // false.
        val mode = H1Inject.Mode.entries.firstOrNull {
            it.name.equals(intent.getStringExtra("mode"), ignoreCase = true)
        }
        // An unknown or missing mode leaves H1Inject.mode unchanged.
        if (mode == null) {
            Probe.log.line("control H1_MIC: mode must be real, voice or zeros")
            return
        }
        H1Inject.mode = mode
        // Note the input mode into the session log.
        H1Debug.session?.note("debug-mic", mapOf("mode" to mode.name.lowercase()))
        Probe.log.line("control H1_MIC -> ${mode.name.lowercase()}")
    }

    /** Capture-rate override: 16000, 32000 or 48000, or 0 to clear. */
    private fun h1CaptureRate(intent: Intent) {
        // A missing or non-numeric rate becomes 0 and so clears the override; "44100" is rejected
        // by the check below.
        val rate = intent.getStringExtra("rate")?.toIntOrNull() ?: 0
        if (rate != 0 && rate !in listOf(16000, 32000, 48000)) {
            Probe.log.line("control H1_CAPTURE_RATE: rate must be 0, 16000, 32000 or 48000")
            return
        }
        H1Inject.captureRate = rate
        Probe.log.line("control H1_CAPTURE_RATE -> $rate")
    }

    /** Mutes or unmutes the microphone through the platform's own mute control. */
    private fun h1MicMute(context: Context, intent: Intent) {
        val muted = intent.getBooleanExtra("muted", false)
        val audio = context.getSystemService(AudioManager::class.java)
        // The platform marks the microphone-mute setter as deprecated; the warning is suppressed
        // so the call stays.
        @Suppress("DEPRECATION")
        audio.isMicrophoneMute = muted
        Probe.log.line("control H1_MIC_MUTE -> $muted")
    }

    /** Debug overrides for route, volume, headphones at start, stats blocking, concealment share
     * and packet flow; "clear" resets them all. */
    private fun h1Debug(intent: Intent) {
        // Each applied override adds a "key=value" label; "clear" runs first, so any extras in the
        // same intent still apply on top of the reset.
        val applied = buildList {
            if (intent.getBooleanExtra("clear", false)) {
                H1Debug.volumeOverride = null
                H1Debug.routeOverride = null
                H1Debug.headphonesAtStartOverride = null
                H1Debug.statsBlocked = false
                H1Debug.packetsFrozen = false
                H1Debug.concealedShare = 0f
                add("cleared")
            }
            if (intent.hasExtra("volume")) {
                H1Debug.volumeOverride = intent.getFloatExtra("volume", 1f)
                add("volume=${H1Debug.volumeOverride}")
            }
            intent.getStringExtra("route")?.let { spec ->
                val chosen = when (spec.lowercase()) {
                    "speaker" -> OutputRoute.Speaker
                    "receiver", "earpiece" -> OutputRoute.Receiver
                    "headphones" -> OutputRoute.Headphones
                    else -> null
                }
                // An unrecognised route name sets the override to null, clearing it, yet
                // "route=<spec>" is still logged.
                H1Debug.routeOverride = chosen
                add("route=$spec")
            }
            intent.getStringExtra("headphones_at_start")?.let { spec ->
                H1Debug.headphonesAtStartOverride = spec.toBooleanStrictOrNull()
                add("headphones_at_start=$spec")
            }
            if (intent.hasExtra("stats_blocked")) {
                H1Debug.statsBlocked = intent.getBooleanExtra("stats_blocked", false)
                add("stats_blocked=${H1Debug.statsBlocked}")
            }
            if (intent.hasExtra("concealed")) {
                H1Debug.concealedShare = intent.getFloatExtra("concealed", 0f)
                add("concealed=${H1Debug.concealedShare}")
            }
            if (intent.hasExtra("packets_frozen")) {
                H1Debug.packetsFrozen = intent.getBooleanExtra("packets_frozen", false)
                add("packets_frozen=${H1Debug.packetsFrozen}")
            }
        }
        // Note the applied overrides into the session log.
        H1Debug.session?.note("debug-input", applied.associate {
            // Labels split at the first '='; "cleared" has none, so it maps to an empty value.
            it.substringBefore('=') to it.substringAfter('=', "")
        })
        Probe.log.line("control H1_DEBUG -> ${applied.joinToString(" ")}")
    }

    companion object {
        const val ACTION_RING = "network.handsoff.phone.RING"
        const val ACTION_SET_SERVER = "network.handsoff.phone.SET_SERVER"
        const val ACTION_MIC_DIAGNOSTICS = "network.handsoff.phone.MIC_DIAGNOSTICS"
        const val ACTION_SET_P3_FRAGMENT = "network.handsoff.phone.SET_P3_FRAGMENT"
        const val ACTION_SET_WARM = "network.handsoff.phone.SET_WARM"
        const val ACTION_H1_MIC = "network.handsoff.phone.H1_MIC"
        const val ACTION_H1_CAPTURE_RATE = "network.handsoff.phone.H1_CAPTURE_RATE"
        const val ACTION_H1_MIC_MUTE = "network.handsoff.phone.H1_MIC_MUTE"
        const val ACTION_H1_DEBUG = "network.handsoff.phone.H1_DEBUG"
    }
}
