package network.handsoff.phone.record

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import network.handsoff.phone.AacMp4Sink
import network.handsoff.phone.EncoderInfo
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.calls.StorageRule
import network.handsoff.phone.seams.CallRecorder
import network.handsoff.phone.seams.DeviceCredentials
import network.handsoff.phone.seams.SupportPort

/**
 * The recorder's single process-wide seam: the ONE [CallRecorderImpl], its upload
 * queue, and the support, destination and credentials hooks the rest of the app
 * reaches it through.
 */
object RecordRuntime {
    /**
     * Read without the lock by seam and recorder, so writes under the lock must be visible to
     * other threads.
     */
    @Volatile
    private var installed: CallRecorderImpl? = null

    @Volatile
    private var queue: UploadQueue? = null

    @Volatile
    private var holder: CredentialsHolder? = null

    @Volatile
    private var recorderSupport: SupportPort? = null

    /**
     * The SUPPORT surface faults are reported through ([installSupport]). The
     * default throws: reporting before anything is installed is an error.
     */
    @Volatile
    var support: SupportPort = SupportPort { _, _, _ ->
        error("support not installed")
    }
        private set

    /**
     * Persists the support reports ([installSupport]) and tells whether it did.
     * The default reports "not persisted".
     */
    @Volatile
    var flushSupport: () -> Boolean = { false }
        private set

    /** Where a finished call uploads; null until one is installed ([installDestination]). */
    @Volatile
    var destination: () -> String? = { null }
        private set

    /** Whether capture is agreed for the given three values; refuses by default. */
    @Volatile
    var captureAgreement: (String, String, String) -> Boolean = { _, _, _ -> false }

    @Volatile
    private var displayNameNow: () -> String? = { null }

    /** Points the installed recorder's fault reports at [port] instead of [support]. */
    fun installRecorderSupport(port: SupportPort) {
        // Read on every report, so installing or replacing this later redirects an already built
        // recorder.
        recorderSupport = port
    }

    /**
     * Installs the reporting surface ([support]) plus its persist trigger ([flush]);
     * a re-install replaces both.
     */
    fun installSupport(port: SupportPort, flush: () -> Boolean) {
        // The recorder's fallback reads this property at report time, so a re-install also covers
        // it.
        support = port
        flushSupport = flush
    }

    /** Installs how the upload destination is read ([destination]). */
    fun installDestination(read: () -> String?) {
        destination = read
    }

    /** The recorder's on-disk root, kept out of backups. */
    fun callsRoot(context: Context): File =
        File(context.applicationContext.noBackupFilesDir, "hon-calls")

    /** The shared credentials holder, or null before the first [install]. */
    fun credentials(): DeviceCredentials? = holder

    /**
     * Builds the recorder on first call and returns it; later calls only refresh
     * the credentials and the display name source and return the same recorder.
     */
    fun install(
        context: Context,
        credentials: DeviceCredentials,
        displayName: () -> String? = { null },
    ): CallRecorderImpl = synchronized(this) {
        // The holder is refreshed before the early return, so a repeat install still swaps
        // credentials into the recorder already built.
        val credentialsHolder = adopt(credentials)
        displayNameNow = displayName
        // Only the first install builds; the context, encoder probe and storage volume of later
        // calls are ignored.
        installed ?: run {
            val application = context.applicationContext
            EncoderInfo.readModule(application.packageManager)
            StorageRule.volume = application.noBackupFilesDir
            // The recorder reads the display name through this indirection, so a later install's
            // source takes effect without rebuilding it.
            CallRecorderImpl(
                root = callsRoot(application),
                credentials = credentialsHolder,
                clock = systemClock,
                sinks = SinkFactory { file, fragmentMs, onFirst ->
                    AacMp4Sink(
                        file,
                        fragmentMs,
                        { Log.i(TAG, it) },
                        onFirst,
                    )
                },
                uploads = SchedulerKick(
                    WorkManagerWork(application),
                ) { UploadScheduler.kick(application) },
                http = UrlConnectionHttp,
                { displayNameNow() },
                CallRecorderImpl.FRAGMENT_MS,
                log = { Log.i(TAG, it) },
                support = SupportPort { callId, kind, detail ->
                    recorderSupport?.report(callId, kind, detail)
                        ?: this@RecordRuntime.support.report(callId, kind, detail)
                },
            ).also {
                // Published before binding, so code reached from the bind that reads the recorder
                // does not see null.
                installed = it
                // Pending uploads are only those calls the recorder no longer holds.
                UnsentCalls.bind(callsRoot(application), it::holdsCall, false)
            }
        }
    }

    /**
     * Keeps ONE credentials holder behind every caller ([holder]) and replaces its
     * contents, never the object, so holders handed out earlier see the new
     * credentials. The first caller creates the holder.
     */
    internal fun adopt(credentials: DeviceCredentials): CredentialsHolder = synchronized(this) {
        // Mutating the existing holder rather than swapping the field keeps every reference handed
        // out earlier current.
        holder?.apply { replace(credentials) } ?: CredentialsHolder(credentials).also { holder = it }
    }

    /** The installed recorder as the [CallRecorder] seam — null before install. */
    fun seam(): CallRecorder? = installed

    /** The installed recorder — null before install. */
    val recorder: CallRecorderImpl?
        get() = installed

    /**
     * The ONE upload queue, built at first call over the installed recorder's
     * cutoffs; every caller shares this instance.
     */
    fun uploadQueue(): UploadQueue = synchronized(this) {
        // Built lazily because the cutoffs come from the recorder; calling this before install
        // throws and leaves no queue cached, so a later call can retry.
        queue ?: run {
            val built = UploadQueue(
                stops = installed?.cutoffs ?: error(
                    "the recorder is not installed",
                ),
                log = { Log.i(TAG, it) },
            )
            queue = built
            built
        }
    }

    /** Reports a user's request for help with [callId] and kicks the upload scheduler. */
    fun askSupportAbout(context: Context, callId: String) {
        // Throws if no support surface has been installed, and then the scheduler is not kicked.
        support.report(callId, "uploadFailed", "Contact requested")
        UploadScheduler.kick(context)
    }

    /** The system clock. */
    private val systemClock = object : ProbeClock {
        override fun wallMs(): Long = System.currentTimeMillis()
        // Elapsed realtime keeps counting through deep sleep and is not moved by wall clock
        // changes.
        override fun elapsedMs(): Long = SystemClock.elapsedRealtime()
    }

    private const val TAG = "HonRecord"

}
