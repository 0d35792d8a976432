/*
 * Holds app-wide instrumentation state: an event log file, a ring gate backed by persisted seen
 * call ids, an uploader and a lazily created CallsManager. init must run before anything that
 * reads gate, log or prefs, because those are lateinit. It is synchronized and takes effect only
 * once. Stored preferences carry the token, its error, the registration outcome and the tuning
 * values, and tokenState turns them into a status line.
 */
package network.handsoff.phone

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.core.telecom.CallsManager
import com.google.android.gms.tasks.Task
import java.io.File
import java.time.Instant

/** Instrumentation singleton. */
object Probe {
    /**
     * Created on the first callsManager call and reused after that.
     */
    private var calls: CallsManager? = null
    lateinit var gate: RingGate
        private set
    lateinit var log: EventLog
        private set
    private lateinit var prefs: SharedPreferences
    private var ready = false
    private lateinit var uploader: Uploader

    val clock: ProbeClock = object : ProbeClock {
        override fun wallMs() = System.currentTimeMillis()
        override fun elapsedMs() = SystemClock.elapsedRealtime()
    }

    val offset = ClockOffset()

    @Synchronized
    fun init(context: Context) {
        // ready turns repeat calls into no-ops, so the application context from the first call is
        // the one kept.
        if (ready) return
        val app = context.applicationContext
        prefs = app.getSharedPreferences("probe", Context.MODE_PRIVATE)
        log = EventLog(File(app.filesDir, "probe.log")) { clock.wallMs() }
        gate = RingGate(PrefsSeenStore(prefs)) { clock.wallMs() }
        // The callback records only /register outcomes, as text like "registered <detail> at
        // <instant>", which tokenState later shows.
        uploader = Uploader({ serverUrl() }, clock, offset, log, { serverToken() }) { path, ok, detail ->
            // Remember the outcome of the last registration attempt.
            if (path == "/register") {
                val state = if (ok) "registered" else "NOT registered"
                prefs.edit()
                    .putString("register_state", "$state $detail at ${Instant.ofEpochMilli(clock.wallMs())}")
                    .apply()
            }
        }
        ready = true
    }

    private fun logLine(line: String) {
        log.line(line)
    }

    @Synchronized
    fun callsManager(context: Context): CallsManager =
        calls ?: CallsManager(context.applicationContext).also {
            it.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
            calls = it
        }

    // No upload server in this build.
    fun serverUrl(): String = ""

    /**
     * This and p3FragmentMs read prefs, so they throw if init has not run yet.
     */
    fun p2Warm(): Boolean = prefs.getBoolean("p2_warm", false)

    fun p3FragmentMs(): Long = prefs.getLong("p3_fragment_ms", 2000L)

    /** Waits for pending uploads; true when nothing is left in flight or uploads were never set up. */
    fun drainUploads(timeoutMs: Long): Boolean =
        !ready || uploader.inFlight.await(timeoutMs)

    /**
     * Success passes the token to onToken; failure stores the exception's class and message under
     * token_error for tokenState.
     */
    private fun onTokenTask(context: Context, t: Task<String>) {
        if (t.isSuccessful) {
            onToken(context, t.result)
            return
        }
        val e = t.exception
        prefs.edit()
            .putString("token_error", e?.let { "${it.javaClass.simpleName}: ${it.message}" } ?: "unknown")
            .apply()
        log.line("token FAILED ${t.exception}")
    }

    fun token(): String? = prefs.getString("token", null)

    fun tokenState(): String {
        val t = token()
        val err = prefs.getString("token_error", null)
        return when {
            // A stored token takes priority over any stored error, and only its last six
            // characters are shown.
            t != null -> "token ...${t.takeLast(6)}; ${prefs.getString("register_state", "server not tried yet")}"
            err != null -> "NO TOKEN: $err"
            else -> "no token yet"
        }
    }

    fun diagnostics(context: Context): String = "Probe diagnostics are available only in debug builds."

    fun emit(event: String, push: PushContext, extras: Map<String, Any?> = emptyMap()) {}

    fun onToken(context: Context, token: String) {}

    fun refreshToken(context: Context) {}

    fun serverToken(): String? = null

    fun setP2Warm(warm: Boolean) {}

    fun setP3FragmentMs(ms: Long) {}

    fun setServer(url: String, token: String?) {}

    fun setServerUrl(url: String) {}
}
