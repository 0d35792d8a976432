/*
 * Receives FCM traffic and dispatches each message by its data "type". Tokens go to Hon. Summary
 * and missed pushes become notifications. A ring push is parsed, then gated, and only a Present
 * decision holds the wake lock and starts RingService in the foreground. Types not listed here are
 * dropped without a trace.
 */
package network.handsoff.phone

import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import network.handsoff.phone.calls.Hon

/** Where FCM delivers: new tokens, and the ring, summary and missed pushes, told apart by `type`. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Hon.onToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        when (data["type"]) {
            "ring" -> ring(data)
            "summary" -> SummaryNotice.from(data, message.notification?.title, message.notification?.body)?.let {
                Notifications.showSummary(this, it)
                Hon.summaryArrived(this)
            }
            "missed" -> Notifications.showMissed(this, data["call_id"], message.notification?.title,
                message.notification?.body ?: data["caller_name"]?.let { "From $it" })
        }
    }

    /** A ring goes through the parser and the gate, then wakes the phone and starts the call service. */
    private fun ring(data: Map<String, String>) {
        // Both clocks are read at arrival, so every event for this ring shares the same stamps.
        val wall = Probe.clock.wallMs()
        val elapsed = Probe.clock.elapsedMs()
        // Parser rejections are logged, and pushes of other types return silently.
        val msg = when (val parsed = RingParser.parse(data)) {
            is ParseResult.Ring -> parsed.message
            is ParseResult.Invalid -> return Probe.log.line("ring push dropped: ${parsed.reason}")
            is ParseResult.NotARing -> return
        }
        val push = PushContext(msg.callId, msg.sentAtMs, wall, elapsed)
        when (val d = Probe.gate.decide(msg)) {
            is Decision.Drop -> Probe.emit(Events.DROPPED, push, mapOf("reason" to d.reason.wire))
            Decision.Present -> {
                // The wake hold is taken before the service starts; RingService.ring releases it
                // once the service is in the foreground.
                RingWake.hold(this)
                try {
                    ContextCompat.startForegroundService(this, RingService.ringIntent(this, msg, push))
                } catch (e: IllegalStateException) {
                    // The service never started, so nothing else would release the wake hold; the
                    // failure is reported with this ring's arrival stamps.
                    RingWake.release()
                    Probe.emit(Events.PRESENT_FAILED, push,
                        mapOf("reason" to "start_service: ${e.javaClass.simpleName}: ${e.message}"))
                }
            }
        }
    }
}
