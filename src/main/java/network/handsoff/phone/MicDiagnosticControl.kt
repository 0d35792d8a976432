package network.handsoff.phone

import android.os.Handler
import android.os.Looper
import android.util.Log

/** App-level latch: every door can follow it; no door owns the policy. */
object MicDiagnosticControl {
    /**
     * Lazy so the object can be touched before any looper work; every mutation below is posted
     * here, which keeps sessions and enabled single-threaded without locks.
     */
    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val sessions = linkedSetOf<MicDiagnostics>()
    private var enabled = false

    fun enable(value: Boolean) {
        main.post {
            enabled = value
            // Applies the new flag to sessions already attached; sessions attached later pick it
            // up in attach.
            sessions.forEach { if (value) it.start() else it.stop() }
            Log.i("HON-MicDiag", "door enabled=$value calls=${sessions.size}")
        }
    }

    /** Capture telemetry changed; forwarded to every attached session. */
    fun changed() {
        main.post { sessions.forEach { it.captureChange() } }
    }

    internal fun attach(session: MicDiagnostics) {
        main.post {
            sessions += session
            if (enabled) session.start()
        }
    }

    internal fun detach(session: MicDiagnostics) {
        main.post {
            // Stop runs even when disabled; MicDiagnostics.stop returns early if it was never
            // started.
            sessions -= session
            session.stop()
        }
    }
}
