/*
 * Runs calls one at a time. A ring or dial intent builds an ActiveCall, puts the service in the
 * foreground, builds media and a session in begin, then registers with telecom, whose call scope
 * runs handle. Screen and telecom requests are queued on the call's actions channel and taken in
 * order, first by awaitAnswer and then by handleCallActions. end clears active and counts teardown
 * in closing, and stopIfIdle stops the service only when both are clear. The companion's running
 * field lets static callers reach the live instance.
 */
package network.handsoff.phone

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import android.telecom.DisconnectCause
import androidx.core.app.NotificationManagerCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import network.handsoff.phone.calls.CallPhase
import network.handsoff.phone.calls.CallSession
import network.handsoff.phone.calls.EndKind
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.calls.LiveMedia
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.PlatformDndReads
import network.handsoff.phone.calls.RingEntry
import network.handsoff.phone.calls.RingFilter
import network.handsoff.phone.calls.RouteTrace
import network.handsoff.phone.calls.TelecomHold
import network.handsoff.phone.calls.TelecomMuteRelay

/**
 * The foreground service behind every call. It takes the ring and dial intents and the call
 * screen's actions, registers the call with telecom, builds the media and the session, and runs
 * the call until it ends.
 */
class RingService : Service() {

    /** One call as the service runs it; a dial gets a local [ring] to stand for it. */
    class ActiveCall(val ring: RingMessage, val push: PushContext, val incoming: Boolean) {
        /** What the screen, the notification and telecom asked for, in order. */
        val actions = Channel<CallAction>(Channel.UNLIMITED)
        /**
         * Set by begin once the session is built; it stays null if building fails, so every reader
         * uses ?.
         */
        @Volatile var session: CallSession? = null
        @Volatile var liveMedia: LiveMedia? = null
        /** The route telecom reports; the media reads it. */
        @Volatile var endpointType: Int = CallEndpointCompat.TYPE_EARPIECE
        /**
         * Attached to the session in begin, right after the session is stored.
         */
        val mute = TelecomMuteRelay()
        /** Telecom has the call active, so a recording may be open. */
        @Volatile var live = false
        /** Asks telecom to take the call off hold; set once the call is registered. */
        @Volatile var resume: (() -> Unit)? = null
    }

    /** What the call loop acts on. */
    sealed interface CallAction {
        data object Answer : CallAction
        data object Hangup : CallAction
        data class Route(val type: Int) : CallAction
        /**
         * cause is a telecom DisconnectCause code. awaitAnswer stores it as
         * "system_disconnect:<cause>", and handle parses it back.
         */
        data class SystemDisconnect(val cause: Int) : CallAction
    }

    /**
     * All call coroutines run on the main thread. SupervisorJob keeps one failing child from
     * cancelling the others, and onDestroy cancels them all.
     */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Calls still tearing down; the service stays until they are done. */
    private val closing = AtomicInteger()

    /**
     * The last foreground notice and its type, kept so busy can post the same notice again.
     */
    private var notice: Notification? = null
    private var noticeType = 0

    /** The call running now; null between calls. */
    @Volatile var active: ActiveCall? = null
        private set

    /** The routes telecom offers the call. */
    var endpoints: List<CallEndpointCompat> = emptyList()

    /** The route type telecom reports as current. */
    var routeType: Int? = null

    /** The probe media; its tickets are debug-only, so this build never has one. */
    val media: P2Media? = null

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onDestroy() {
        // Only clears the static reference if it still points to this instance, so a newer
        // instance is not wiped.
        if (running === this) running = null
        work.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read once, so the action intents below act on the call that was current when the intent
        // arrived.
        val call = active
        when (intent?.action) {
            ACTION_RING -> ring(intent)
            ACTION_DIAL -> dial(intent)
            "network.handsoff.phone.ANSWER" -> call?.let(::answerCall)
            "network.handsoff.phone.DECLINE", "network.handsoff.phone.END" -> call?.actions?.trySend(CallAction.Hangup)
            "network.handsoff.phone.RESUME" -> call?.resume?.invoke()
            "network.handsoff.phone.ROUTE" -> call?.actions?.trySend(
                CallAction.Route(
                    if (intent.getStringExtra("route") == "speaker") CallEndpointCompat.TYPE_SPEAKER
                    else CallEndpointCompat.TYPE_EARPIECE,
                ),
            )
        }
        // Runs after every command. A refused ring or an action with no call leaves active null
        // and closing 0, so the service stops right here.
        stopIfIdle()
        // The service is not restarted with a null intent after the process is killed.
        return START_NOT_STICKY
    }

    private fun ring(intent: Intent) {
        // Rebuilds the message from the extras written by ringIntent. A missing call_id becomes an
        // empty string, expires_at defaults to 0, and sentAtMs is kept only when the extra exists,
        // because ringIntent omits it for null.
        val msg = RingMessage(
            callId = intent.getStringExtra("call_id").orEmpty(),
            callerName = intent.getStringExtra("caller_name") ?: RingParser.UNKNOWN_CALLER,
            expiresAtSec = intent.getLongExtra("expires_at", 0L),
            sentAtMs = intent.getLongExtra("sent_at_ms", 0L).takeIf { intent.hasExtra("sent_at_ms") },
            quiet = intent.getBooleanExtra("quiet", false),
            fromId = intent.getStringExtra("from_id"),
            fromAddress = intent.getStringExtra("from_address"),
        )
        // The receipt stamps taken in PushService travel on, so events for this ring keep their
        // arrival times.
        val push = PushContext(msg.callId, msg.sentAtMs, intent.getLongExtra("received_wall_ms", 0L),
            intent.getLongExtra("received_elapsed_ms", 0L))
        if (busy("ring ${msg.callId}")) return
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens before any branch that refuses the ring.
        foreground(Notifications.ring(this, msg.callerName), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        // Releases the wake hold that PushService took before starting the service.
        RingWake.release()
        val call = ActiveCall(msg, push, incoming = true)
        val dnd = PlatformDndReads(getSystemService(NotificationManager::class.java), NoticeChannels.missed.id)
        when {
            // A ring nobody can see is refused; the reports outlive the service.
            !NotificationManagerCompat.from(this).areNotificationsEnabled() ->
                Hon.scope.launch { reportNotificationsBlocked(msg.callId) }
            RingFilter.entry(dnd) == RingEntry.SILENCED_BY_FILTER ->
                Hon.scope.launch { refuseFocus(msg.callId, call) }
            else -> {
                // Only this branch makes the call current, so refused rings leave the service
                // idle.
                active = call
                startActivity(
                    Intent(this, CallActivity::class.java)
                        .putExtra(CallActivity.EXTRA_CALLER, msg.callerName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
                work.launch {
                    // The peer is chosen in order: by id, then peerOfNamed, then a new Person
                    // built from the ring's id (or an empty string) and caller name.
                    val peer = msg.fromId?.let(Hon::personById) ?: peerOfNamed(call) ?: Person(msg.fromId.orEmpty(), msg.callerName)
                    // When begin returns null it has already ended the call, and registration is
                    // skipped.
                    begin(call, peer, CallSession.Role.CALLEE, false)?.ringIn(msg.callId) ?: return@launch
                    register(call)
                }
                // The ring window closes at the push's expiry; an unanswered ring then times out.
                work.launch {
                    // For example, expiresAtSec 1000 with wall clock 990_000 ms waits 10_000 ms. A
                    // past expiry gives a negative delay, and delay then returns at once.
                    delay(msg.expiresAtSec * 1000L - Probe.clock.wallMs())
                    // Only a call telecom never made live, and that is still current, times out;
                    // an answered call or a newer call is untouched.
                    if (!call.live && active === call) {
                        call.session?.ringTimedOut()
                        call.actions.trySend(CallAction.Hangup)
                    }
                }
            }
        }
    }

    /** True while a call runs: that call's notice stays, as the platform still wants the foreground. */
    private fun busy(what: String): Boolean {
        // With no call running the request goes ahead; otherwise the running call's notice is
        // posted again and the request is only logged.
        if (active == null) return false
        notice?.let { startForeground(Notifications.CALL_ID, it, noticeType) }
        Probe.log.line("$what while a call runs")
        return true
    }

    private fun dial(intent: Intent) {
        val personId = intent.getStringExtra("person_id").orEmpty()
        val name = intent.getStringExtra("person_name") ?: "Someone"
        if (busy("dial")) return
        foreground(Notifications.ongoing(this, name),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        val wall = Probe.clock.wallMs()
        // A local id such as "dial-123456", built from the wall clock at dial time.
        val local = "dial-$wall"
        // A dial has expiry 0 and no send time, and it never starts the ring timeout, which only
        // ring launches.
        val call = ActiveCall(RingMessage(local, name, 0L, null, fromId = personId),
            PushContext(local, null, wall, Probe.clock.elapsedMs()), incoming = false)
        active = call
        work.launch {
            val peer = Hon.personById(personId) ?: Person(personId, name)
            // homeAgreement is true whenever the intent carried an agreement receipt, whatever
            // that receipt holds.
            val session = begin(call, peer, CallSession.Role.CALLER, intent.getStringExtra("agreement_receipt") != null)
                ?: return@launch
            // The finger stamp is noted only when the extra exists, so the 0L default is never
            // used.
            if (intent.hasExtra("finger_at_ms")) session.noteFinger(false, intent.getLongExtra("finger_at_ms", 0L))
            // The session dials before telecom registration.
            session.dial()
            register(call)
        }
    }

    /** Builds the call's media and session and makes it the current call; null when that fails. */
    private suspend fun begin(call: ActiveCall, peer: Person, role: CallSession.Role, homeAgreement: Boolean): CallSession? {
        // Media reads endpointType through a lambda, so it sees routes reported after it is built.
        val media = LiveMedia(this, call.ring.callId, peer.name, peer.id, work, { call.endpointType }) { Probe.log.line(it) }
        call.liveMedia = media
        val session = try {
            LiveCalls.create(this, role, peer, work, media, homeAgreement = homeAgreement)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Probe.log.line("call ${call.ring.callId} not started: ${e.message}")
            // A failed start frees active through end, so the next ring or dial is not refused as
            // busy.
            end(call)
            return null
        }
        call.session = session
        call.mute.attach(session)
        // The session becomes the current one only after it is stored on the call and the mute
        // relay is attached.
        LiveCalls.set(session)
        // A session that ends on its own (the far side, the ring's end) ends the call here too.
        work.launch {
            // Suspends until the session's phase is Ended; the Hangup it then queues lets handle
            // finish the telecom side.
            session.ui.first { it.phase is CallPhase.Ended }
            call.actions.trySend(CallAction.Hangup)
        }
        return session
    }

    /** Registers the call with telecom, which runs it through [handle] until it disconnects. */
    private suspend fun register(call: ActiveCall) {
        // The hold reads the session lazily, since it may still be null or change.
        val hold = TelecomHold(work, { call.session })
        try {
            // addCall suspends for the life of the telecom call; the trailing block runs inside
            // that call's control scope.
            Probe.callsManager(this).addCall(
                CallAttributesCompat(
                    call.ring.callerName,
                    Uri.fromParts("hon", call.ring.callId, null),
                    if (call.incoming) CallAttributesCompat.DIRECTION_INCOMING else CallAttributesCompat.DIRECTION_OUTGOING,
                ),
                onAnswer = { answerCall(call) },
                onDisconnect = { reportSystemDisconnect(call, it) },
                onSetActive = { hold.active() },
                onSetInactive = { hold.hold(true) },
            ) {
                // resume is set only here, so a RESUME intent that arrives before registration
                // does nothing.
                call.resume = { hold.tap { setActive() } }
                launch { runCallHandle(this@addCall, call) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Probe.log.line("telecom refused ${call.ring.callId}: ${e.javaClass.simpleName}: ${e.message}")
            // A refused incoming ring is reported as not delivered, while a refused dial is hung
            // up; both then end the call.
            if (call.incoming) {
                failNotDelivered(call)
                call.session?.couldNotRing(call.ring.callId, "telecom_refused")
            } else {
                call.session?.hangUp()
            }
            end(call)
        }
    }

    /** Runs one registered call: routes, the answer, the actions, then the disconnect. */
    internal suspend fun handle(scope: CallControlScope, call: ActiveCall) {
        WatchRoutes(scope, this, call).run(scope)
        // Defaults to "hangup", and awaitAnswer overwrites it when telecom disconnects first.
        val reason = Ref.ObjectRef<String>().apply { element = "hangup" }
        // Outgoing calls count as answered from the start; incoming calls wait for an Answer
        // action.
        val answered = !call.incoming || awaitAnswer(scope, call, reason)
        if (answered) {
            val result = if (call.incoming) scope.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL) else liveLoopSetActive(scope)
            // Set after telecom activation; the ring timeout checks this to leave answered calls
            // alone.
            call.live = true
            p2Emit(call, Events.P2_TELECOM_ACTIVE, mapOf("result" to result.toString()))
            if (call.incoming) call.session?.answer()
            handleCallActions(call, reason, this, scope)
        }
        // The end kind is read before hangUp, so it reflects how the session ended on its own
        // rather than the local hang-up.
        val ended = (call.session?.ui?.value?.phase as? CallPhase.Ended)?.kind
        call.session?.hangUp()
        // For example, "system_disconnect:5" gives cause 5. Unanswered with the session already
        // ended gives MISSED, and unanswered otherwise gives REJECTED. A far-side end gives
        // REMOTE, and everything else, including a null kind, gives LOCAL.
        val cause = Ref.IntRef().apply {
            element = when {
                reason.element.startsWith("system_disconnect:") -> reason.element.substringAfter(':').toInt()
                !answered && ended != null -> DisconnectCause.MISSED
                !answered -> DisconnectCause.REJECTED
                ended in setOf(EndKind.HUNG_UP_THERE, EndKind.CANCELLED_THERE, EndKind.DECLINED_THERE) -> DisconnectCause.REMOTE
                else -> DisconnectCause.LOCAL
            }
        }
        // Telecom is told the cause before end frees the service for the next call.
        disconnectLiveCall(scope, cause, call.ring.callId)
        end(call)
    }

    /** Waits for the answer; false when the call ends first. */
    private suspend fun awaitAnswer(scope: CallControlScope, call: ActiveCall, reason: Ref.ObjectRef<String>): Boolean {
        // Route requests are served while ringing, and the loop goes on waiting; the first Answer,
        // Hangup or SystemDisconnect decides the result.
        while (true) {
            when (val action = call.actions.receive()) {
                CallAction.Answer -> return true
                CallAction.Hangup -> return false
                is CallAction.SystemDisconnect -> {
                    reason.element = "system_disconnect:${action.cause}"
                    return false
                }
                is CallAction.Route -> requestRoute(scope, call, action.type)
            }
        }
    }

    /** The microphone joins the foreground before the answer, while the user's tap allows it. */
    internal fun micTypeBeforeAnswer(call: ActiveCall) {
        // Widens the foreground type to include the microphone, using the caller name as the
        // ongoing notice.
        foreground(Notifications.ongoing(this, call.ring.callerName),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }

    /** Asks telecom for the route of [type], if it offers one. */
    internal suspend fun requestRoute(scope: CallControlScope, call: ActiveCall, type: Int) {
        // With no offered endpoint of that type, the result reads "unavailable" and the speaker
        // choice is left as it was.
        val endpoint = endpoints.firstOrNull { it.type == type }
        val result = endpoint?.let { scope.requestEndpointChange(it) }
        p2Emit(call, Events.P2_ENDPOINT, mapOf("kind" to "request", "type" to P2.endpointTypeName(type),
            "result" to (result?.toString() ?: "unavailable")) + routeDetail(endpoint))
        if (endpoint != null) call.liveMedia?.setSpeakerChosen(type == CallEndpointCompat.TYPE_SPEAKER)
    }

    /** The route for the traces, its name hashed; empty when there is none. */
    fun routeDetail(endpoint: CallEndpointCompat?): Map<String, String> = endpoint?.let {
        // Builds a single-port route trace from the endpoint's type name and display name.
        mapOf("name" to RouteTrace.ports(listOf(RouteTrace.Port(P2.endpointTypeName(it.type), it.name.toString()))))
    } ?: emptyMap()

    /**
     * Stamps every probe event with this call's push context.
     */
    fun p2Emit(call: ActiveCall, event: String, extras: Map<String, Any?>) = Probe.emit(event, call.push, extras)

    /** The call is over: free the service for the next one, tell the screen, then tear down. */
    private fun end(call: ActiveCall) {
        // Only clears active if it is still this call, so ending a stale call never drops a newer
        // one.
        if (active === call) active = null
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(Intent("network.handsoff.phone.CALL_ENDED").setPackage(packageName))
        // Counted before teardown is launched, so a stopIfIdle in between still sees work left and
        // keeps the service.
        closing.incrementAndGet()
        work.launch {
            try {
                finishCallTeardown(call, this@RingService)
            } finally {
                // The count drops even when teardown throws or is cancelled; otherwise stopIfIdle
                // would never stop the service.
                closing.decrementAndGet()
            }
        }
    }

    private fun foreground(n: Notification, type: Int) {
        // Remembered so busy can post the same notice again.
        notice = n
        noticeType = type
        startForeground(Notifications.CALL_ID, n, type)
    }

    private fun stopIfIdle() {
        // Both conditions must hold: no current call and no teardown still running.
        if (active == null && closing.get() == 0) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    companion object {
        private const val ACTION_RING = "network.handsoff.phone.RING"
        private const val ACTION_DIAL = "network.handsoff.phone.DIAL"

        /**
         * Set in onCreate and cleared in onDestroy; it is the only route static callers have to
         * the instance.
         */
        @Volatile private var running: RingService? = null

        /** Whether the service runs a call now. */
        fun hasCall(): Boolean = running?.active != null

        /**
         * The receipt and finger extras are left out when null, because dial treats the mere
         * presence of either as meaningful.
         */
        fun dialIntent(context: Context, personId: String, personName: String, agreementReceipt: String?, fingerAtMs: Long?): Intent =
            Intent(context, RingService::class.java).setAction(ACTION_DIAL)
                .putExtra("person_id", personId)
                .putExtra("person_name", personName)
                .apply {
                    agreementReceipt?.let { putExtra("agreement_receipt", it) }
                    fingerAtMs?.let { putExtra("finger_at_ms", it) }
                }

        /**
         * sent_at_ms is written only when known, matching the hasExtra check in ring.
         */
        fun ringIntent(context: Context, msg: RingMessage, push: PushContext): Intent =
            Intent(context, RingService::class.java).setAction(ACTION_RING)
                .putExtra("call_id", msg.callId)
                .putExtra("caller_name", msg.callerName)
                .putExtra("expires_at", msg.expiresAtSec)
                .putExtra("quiet", msg.quiet)
                .putExtra("from_id", msg.fromId)
                .putExtra("from_address", msg.fromAddress)
                .putExtra("received_wall_ms", push.receivedWallMs)
                .putExtra("received_elapsed_ms", push.receivedElapsedMs)
                .apply { msg.sentAtMs?.let { putExtra("sent_at_ms", it) } }

        /** Signing out hangs up the call; the service stops once nothing is left. */
        fun closeForSignOut() {
            // Without a running instance there is nothing to close.
            val service = running ?: return
            service.active?.actions?.trySend(CallAction.Hangup)
            // Hangup is only queued here. If the call is still active when this launched check
            // runs, stopIfIdle leaves the service running.
            service.work.launch { service.stopIfIdle() }
        }
    }
}
