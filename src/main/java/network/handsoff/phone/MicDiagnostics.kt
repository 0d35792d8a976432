/*
 * Logs point-in-time snapshots of microphone-related signals for one call: recording
 * configurations, mic mute, user restrictions, the RECORD_AUDIO app-op mode with its active and
 * noted events, and sensor-privacy toggle support. start registers five platform observers and
 * begins a 250 ms poll. stop logs a final snapshot, cancels the poll and unregisters only the
 * observers that registered. Each observer event and each poll tick goes through emit, which
 * rebuilds the whole snapshot. Event-driven emits always log, while poll emits log only when the
 * snapshot differs from the last one. Mutable state is kept on the main looper, because observers
 * get the main handler or executor, or post back to it.
 */
package network.handsoff.phone

import android.app.AppOpsManager
import android.app.AsyncNotedAppOp
import android.app.SyncNotedAppOp
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.SensorPrivacyManager
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.UserManager
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Per-call, point-in-time side door: one vocabulary, many entry gates. Nothing
 * here reads our stream.
 */
class MicDiagnostics(
    context: Context,
    /** Capture telemetry of the call instance. */
    private val capture: MicCaptureTelemetry,
    /** Producer for the call-instance state. */
    private val callState: () -> Map<String, Any?>,
) {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(AudioManager::class.java)
    private val ops = context.getSystemService(AppOpsManager::class.java)
    private var running = false
    private var notedCount = 0L
    private var lastSignals: Map<String, Any?>? = null
    private var recordingRegistered = false
    private var muteRegistered = false
    private var activeRegistered = false
    private var modeRegistered = false
    private var notedRegistered = false
    /**
     * Registration outcome per observer name, either "registered" or "unavailable:<exception
     * class>". It is copied into every snapshot, so the log shows which sources could report.
     */
    private val registrations = linkedMapOf<String, String>()
    /**
     * Last configurations seen by the recording callback, mapped through config. It holds the
     * string "not_observed" until the first callback arrives, hence the Any type.
     */
    private var callbackRecordings: Any = "not_observed"
    /**
     * Last active flag from activeListener, or "not_observed" until one arrives.
     */
    private var activeEvent: Any = "not_observed"
    private var notedKind = "not_observed"
    private var lastLogMs = Long.MIN_VALUE

    internal fun start() {
        // The guard keeps a repeated start from registering the same observers twice.
        if (running) return
        running = true
        // Each register call records its outcome and returns false on a RuntimeException, so one
        // unsupported observer does not block the rest. These flags decide what stop unregisters.
        recordingRegistered = register("recording") { audio.registerAudioRecordingCallback(recordingCallback, main) }
        muteRegistered = register("mute") {
            ContextCompat.registerReceiver(
                this.context,
                muteReceiver,
                IntentFilter("android.media.action.MICROPHONE_MUTE_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
        activeRegistered = register("active") {
            ops.startWatchingActive(arrayOf(AppOpsManager.OPSTR_RECORD_AUDIO), this.context.mainExecutor, activeListener)
        }
        modeRegistered = register("mode") {
            ops.startWatchingMode(
                AppOpsManager.OPSTR_RECORD_AUDIO,
                this.context.packageName,
                AppOpsManager.WATCH_FOREGROUND_CHANGES,
                modeListener,
            )
        }
        notedRegistered = register("noted") { ops.setOnOpNotedCallback(this.context.mainExecutor, notedCallback) }
        // Forced, so the opening snapshot is logged even when it equals lastSignals from an
        // earlier run.
        emit("start", true)
        // The first poll runs after 250 ms, and poll then reschedules itself while running.
        main.postDelayed(poll, 250L)
    }

    internal fun stop() {
        if (!running) return
        // Emitted before running is cleared and observers are removed, so the log records the
        // state at the moment of stop.
        emit("stop", true)
        running = false
        // Drops any pending poll. poll also checks running, so a run that is already dequeued does
        // nothing.
        main.removeCallbacks(poll)
        // Only observers that registered are undone. cleanup logs and swallows a RuntimeException
        // so the later observers still get unregistered.
        if (recordingRegistered) cleanup("recording") { audio.unregisterAudioRecordingCallback(recordingCallback) }
        if (muteRegistered) cleanup("mute") { this.context.unregisterReceiver(muteReceiver) }
        if (activeRegistered) cleanup("active") { ops.stopWatchingActive(activeListener) }
        if (modeRegistered) cleanup("mode") { ops.stopWatchingMode(modeListener) }
        if (notedRegistered) cleanup("noted") { ops.setOnOpNotedCallback(null, null) }
        // Resetting the flags lets a later start register afresh and keeps a second stop from
        // unregistering again.
        recordingRegistered = false
        muteRegistered = false
        activeRegistered = false
        modeRegistered = false
        notedRegistered = false
    }

    /**
     * Reached through MicDiagnosticControl.changed, and it always logs because it is forced.
     */
    internal fun captureChange() {
        emit("capture_callback", true)
    }

    /** @return whether this observer was registered. */
    private fun register(name: String, block: () -> Unit): Boolean {
        return try {
            block()
            registrations[name] = "registered"
            true
        } catch (e: RuntimeException) {
            // Only RuntimeException is caught. A SecurityException, for example, is recorded as
            // "unavailable:SecurityException".
            registrations[name] = "unavailable:${e.javaClass.simpleName}"
            false
        }
    }

    private fun cleanup(name: String, block: () -> Unit) {
        try {
            block()
        } catch (e: RuntimeException) {
            Log.w(TAG, "unregister $name failed:${e.javaClass.simpleName}")
        }
    }

    /**
     * Turns a RuntimeException from one getter into an "unavailable:<class>" value in the
     * snapshot, so the rest of emit still completes.
     */
    private fun safe(block: () -> Any?): Any? =
        try { block() } catch (e: RuntimeException) { "unavailable:${e.javaClass.simpleName}" }

    /**
     * Flattens one recording configuration into a small map. deviceType is guarded and is null
     * when the configuration reports no device.
     */
    private fun config(c: AudioRecordingConfiguration) = linkedMapOf<String, Any?>(
        "session" to c.clientAudioSessionId,
        "source" to c.clientAudioSource,
        "deviceSource" to c.audioSource,
        "silenced" to c.isClientSilenced,
        "rate" to c.clientFormat.sampleRate,
        "deviceType" to safe { c.audioDevice?.type },
    )

    /** Logs the current signal snapshot; unforced emits are skipped when nothing changed. */
    private fun emit(reason: String, force: Boolean = false) {
        val users = context.getSystemService(UserManager::class.java)
        val privacy = context.getSystemService(SensorPrivacyManager::class.java)
        // Rebuilt on every call, and registrations is copied with toMap so lastSignals cannot
        // change when a later register writes to the live map.
        val signals = linkedMapOf<String, Any?>(
            "activeRecordings" to safe { audio.activeRecordingConfigurations.map(::config) },
            "callbackRecordings" to callbackRecordings,
            "micMute" to safe { audio.isMicrophoneMute },
            "noUnmuteRestriction" to safe { users.hasUserRestriction(UserManager.DISALLOW_UNMUTE_MICROPHONE) },
            "micToggleRestriction" to safe { users.hasUserRestriction("disallow_microphone_toggle") },
            "opMode" to safe {
                // checkOpNoThrow returns the mode for this uid and package instead of throwing
                // when access is denied.
                ops.checkOpNoThrow(AppOpsManager.OPSTR_RECORD_AUDIO, Process.myUid(), context.packageName)
            },
            "rawMode" to safe { MicSilence.rawMode(ops, context.packageName) },
            "opActive" to safe {
                ops.isOpActive(AppOpsManager.OPSTR_RECORD_AUDIO, Process.myUid(), context.packageName)
            },
            "activeEvent" to activeEvent,
            "notedKind" to notedKind,
            "notedCount" to notedCount,
            "sensorToggle" to safe { privacy.supportsSensorToggle(SensorPrivacyManager.Sensors.MICROPHONE) },
            "softwareToggle" to safe {
                privacy.supportsSensorToggle(
                    SensorPrivacyManager.TOGGLE_TYPE_SOFTWARE,
                    SensorPrivacyManager.Sensors.MICROPHONE,
                )
            },
            "hardwareToggle" to safe {
                privacy.supportsSensorToggle(
                    SensorPrivacyManager.TOGGLE_TYPE_HARDWARE,
                    SensorPrivacyManager.Sensors.MICROPHONE,
                )
            },
            "registrations" to registrations.toMap(),
        )
        // Example: a poll with nothing changed builds a map equal to lastSignals, so nothing is
        // logged. If micMute flips from false to true, the maps differ and the line is logged with
        // reason "poll". Forced callers skip this check.
        if (!force && signals == lastSignals) return
        lastSignals = signals
        lastLogMs = SystemClock.elapsedRealtime()
        // callState is run through safe, so a failing producer still lets the signals line be
        // logged.
        Log.i(TAG, "$reason signals=$signals call=${safe { callState() }}")
    }

    private val recordingCallback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
            // Delivered on the main handler given at registration, and ignored after stop.
            if (!running) return
            callbackRecordings = configs.map(::config)
            emit("recording_callback", true)
        }
    }
    private val muteReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) = emit("mute_broadcast", true)
    }
    /**
     * Only RECORD_AUDIO events for this app's own uid and package are recorded, so other apps'
     * activity is ignored.
     */
    private val activeListener =
        AppOpsManager.OnOpActiveChangedListener { op, uid, pkg, active ->
            if (running && op == AppOpsManager.OPSTR_RECORD_AUDIO &&
                uid == Process.myUid() && pkg == context.packageName
            ) {
                activeEvent = active
                emit("appop_active", true)
            }
        }
    private val modeListener =
        AppOpsManager.OnOpChangedListener { op, packageName ->
            if (op != AppOpsManager.OPSTR_RECORD_AUDIO || packageName != context.packageName) return@OnOpChangedListener
            // This listener was registered without an executor, so it posts to main to keep emit
            // and its state on the main looper like the other callbacks.
            main.post { emit("appop_mode", true) }
        }
    private val notedCallback = object : AppOpsManager.OnOpNotedCallback() {
        override fun onNoted(op: SyncNotedAppOp) = noted(op.op, "sync")
        override fun onSelfNoted(op: SyncNotedAppOp) = noted(op.op, "self")
        override fun onAsyncNoted(op: AsyncNotedAppOp) = noted(op.op, "async")
    }
    /**
     * Shared by all three noted variants, and only RECORD_AUDIO increments the count.
     */
    private fun noted(op: String, kind: String) {
        if (op != AppOpsManager.OPSTR_RECORD_AUDIO) return
        main.post {
            // Checked inside the post because stop may run between the callback and this runnable.
            if (!running) return@post
            notedCount += 1
            notedKind = kind
            emit("appop_noted", true)
        }
    }
    private val poll = object : Runnable {
        override fun run() {
            if (!running) return
            // Unforced, so a tick logs only when the snapshot changed since the last emit of any
            // kind.
            emit("poll")
            // Reschedules itself every 250 ms until running turns false.
            main.postDelayed(this, 250L)
        }
    }

    companion object {
        /**
         * The same tag string MicDiagnosticControl uses for its enable log, so both appear under
         * one log filter.
         */
        const val TAG = "HON-MicDiag"
    }
}
