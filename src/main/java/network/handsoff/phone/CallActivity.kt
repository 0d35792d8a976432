package network.handsoff.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.ui.CallHost
import network.handsoff.phone.ui.CallIntentInfo
import network.handsoff.phone.ui.CallMode
import network.handsoff.phone.ui.HonTheme
import network.handsoff.phone.ui.ShownCall
import network.handsoff.phone.ui.callModeFor
import network.handsoff.phone.ui.edgeToEdgeDark

/**
 * The call screen, shown over the lock screen. What it shows comes from the
 * intent extras (caller name, ongoing, dialing) and the live call session.
 */
class CallActivity : ComponentActivity() {

    companion object {
        const val EXTRA_CALLER = "caller_name"
        const val EXTRA_DIALING = "dialing"
        const val EXTRA_ONGOING = "ongoing"
    }

    // Compose-observable state. Seeded from the launch intent and re-asserted
    // by onNewIntent so a new intent landing on an already-live activity
    // actually reaches the UI.
    private val info: MutableState<CallIntentInfo> = mutableStateOf(CallIntentInfo("", false, false))
    /** What this activity showed, latched per call — shared with the host. */
    private val shown = ShownCall()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        edgeToEdgeDark()
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        // Initialized before the content is set, since the host reads the call state on first
        // composition.
        Hon.init(applicationContext)
        info.value = readIntent(intent)
        // The lambda reads info.value, so each later assignment to info recomposes the host with
        // the new extras.
        setContent { HonTheme { CallHost(info.value, shown) { finish() } } }

        // The call can end off-screen while this activity is still alive; the
        // end broadcast finishes it when the probe view is showing.
        ContextCompat.registerReceiver(this, callEnded, IntentFilter("network.handsoff.phone.CALL_ENDED"),
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A finished call still latched while a new call rings: drop the latch
        // so the new call can be shown.
        val session = shown.session
        // The latch is dropped only when the latched session is over, a ring is active, and that
        // same session is still the live one. A latch for an ongoing call is kept.
        if (session != null && session.isOver() && RingService.hasCall() &&
            LiveCalls.current.value == session) {
            shown.session = null
        }
        // setIntent is called so getIntent() in later lifecycle calls returns the newest intent,
        // not the launch one.
        setIntent(intent)
        info.value = readIntent(intent)
    }

    private val callEnded = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only finish the activity when the probe view is what it showed.
            if (shown.mode == CallMode.PROBE) finish()
        }
    }

    override fun onDestroy() {
        // This pairs with the registration in onCreate; the receiver is registered for the whole
        // activity lifetime.
        unregisterReceiver(callEnded)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reconcile against the live session with the same decision as the host
        // (callModeFor): an ongoing call that has ended with no ring running
        // finishes the activity.
        val session = LiveCalls.current.value
        val mode = callModeFor(
            session != null,
            session?.isOver() == true,
            RingService.hasCall(),
            session != null && shown.session == session,
            info.value.dialing,
        )
        // Only an intent that arrived as ongoing closes here. A probe shown for a new or dialing
        // call stays open.
        if (mode == CallMode.PROBE && info.value.ongoing && !RingService.hasCall()) {
            finish()
        }
    }

    /** Read the caller name, ongoing and dialing extras; absent ones default to
     *  "Unknown caller" and false. */
    private fun readIntent(intent: Intent) = CallIntentInfo(
        intent.getStringExtra(EXTRA_CALLER) ?: "Unknown caller",
        intent.getBooleanExtra(EXTRA_ONGOING, false),
        intent.getBooleanExtra(EXTRA_DIALING, false),
    )
}
