/*
 * Draws a one-line strip that lets the user get back to a call, fed either by a static
 * CallReturnView from LocalCallReturnOverride or by the live session in LiveCalls. CallReturnBar
 * picks the source. liveCallReturn turns the current session, its UI state and a per-session
 * CallBarMemory into a bar kind and a name-plus-elapsed view, recomposing twice a second. The kind
 * chooses between the clickable CallReturnRow and the inert CallEndedRow. A tap on a live row
 * relaunches CallActivity through openCall and then calls onReturned.
 */
package network.handsoff.phone.ui

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import network.handsoff.phone.CallActivity
import network.handsoff.phone.RingService
import network.handsoff.phone.calls.CallPhase
import network.handsoff.phone.calls.CallUi
import network.handsoff.phone.calls.LiveCalls

/**
 * A static call view that replaces the live one.
 *
 * @see CallReturnBar
 */
val LocalCallReturnOverride = compositionLocalOf<CallReturnView?>{ null }

/**
 * The in-call return bar: a card strip with the caller's name, the elapsed time
 * and a chevron, or a muted "Call ended" row once a live call ends. Renders
 * nothing without a call.
 */
@Composable
fun CallReturnBar(onReturned: () -> Unit = {}) {
    val context = LocalContext.current
    val override = LocalCallReturnOverride.current
    // When an override is provided the live path is skipped entirely, so its ticker and flow
    // collection run only without one.
    val live = if (override == null) liveCallReturn() else null
    // Returns before emitting anything when neither source yields a view.
    val view = override ?: live?.view ?: return
    // With an override, live is null, so a static view always renders as a return row and never as
    // the ended row.
    if (live?.kind == CallBarKind.ENDED) {
        CallEndedRow()
    } else {
        CallReturnRow(view) {
            // A static view starts no activity, but onReturned still runs for both sources.
            if (override == null) openCall(context, view.name)
            onReturned()
        }
    }
}

private data class LiveBar(val kind: CallBarKind, val view: CallReturnView)

@Composable
private fun liveCallReturn(): LiveBar? {
    val current by LiveCalls.current.collectAsState()
    // Ticks every 500 ms so this recomposes and the elapsed label stays current.
    val tick by produceState(0) {
        while (true) {
            delay(500)
            value++
        }
    }
    /**
     * Reading tick subscribes this composable to it; without this read the ticks would not trigger
     * recomposition and the elapsed label would freeze.
     */
    tick
    val session = current ?: return null
    /**
     * Keyed on session so a new call restarts collection; until the first emission the value is
     * null, and the flow's current value is used instead.
     */
    val ui = produceState<CallUi?>(null, session) {
        session.ui.collect { value = it }
    }.value ?: session.ui.value
    /**
     * One memory per session, so a new call starts with fresh state.
     */
    val memory = remember(session) { CallBarMemory() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    /**
     * shown is true only while the lifecycle is at least STARTED; a null result hides the bar.
     */
    val kind = memory.read(
        sessionOver = ui.phase is CallPhase.Ended || session.isOver(),
        serviceHasCall = RingService.hasCall(),
        nowMs = SystemClock.elapsedRealtime(),
        shown = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
    ) ?: return null
    /**
     * The name prefers the UI state's peer and falls back to the session's; elapsed is recomputed
     * from the session start on every recomposition.
     */
    return LiveBar(
        kind,
        CallReturnView((ui.peer ?: session.peer).name, callBarElapsed(
            live = ui.phase is CallPhase.Live,
            startElapsedMs = session.startElapsedMs,
            nowElapsedMs = SystemClock.elapsedRealtime(),
        )),
    )
}

@Composable
fun CallReturnRow(view: CallReturnView, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(HonColors.card)) {
        // The whole strip is the thumb-reach target (min-h-12), not just the label.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(onClickLabel = "Return to call", role = Role.Button, onClick = onClick)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(HonIcons.call, null, Modifier.size(18.dp), HonColors.ink)
            // Weight 1f gives the name only the leftover width and ellipsizes it, so the elapsed
            // label and chevron are never pushed off the row.
            Text(view.name, Modifier.weight(1f), style = HonType.head(15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(view.elapsed, style = HonType.mono(13, color = HonColors.ink), maxLines = 1)
            // The chevron is turned a quarter turn counterclockwise.
            Icon(HonIcons.chevron, null, Modifier.size(18.dp).rotate(-90f), HonColors.ink)
        }
        // A 1 dp accent rule under the strip; the ended row uses the line colour instead.
        Box(Modifier.fillMaxWidth().height(1.dp).background(HonColors.accent))
    }
}

/** Muted neutral ended row (hairline bottom, no accent rule) — shown briefly after a live call ends. */
@Composable
fun CallEndedRow() {
    // Merging descendants makes the icon and text a single accessibility node; this row has no
    // click handler.
    Column(Modifier.fillMaxWidth().background(HonColors.card).semantics(mergeDescendants = true) {}) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(HonIcons.callEnd, null, Modifier.size(18.dp), HonColors.dim)
            Text("Call ended", style = HonType.head(15, FontWeight.SemiBold, HonColors.dim), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(HonColors.line))
    }
}

/** Brings the running call's screen back to the front. */
private fun openCall(context: Context, name: String) {
    // NEW_TASK lets the launch work when context is not an Activity; CLEAR_TOP closes any
    // activities above an existing CallActivity in its task. The caller name and an ongoing flag
    // travel as extras.
    context.startActivity(
        Intent(context, CallActivity::class.java)
            .putExtra(CallActivity.EXTRA_CALLER, name)
            .putExtra(CallActivity.EXTRA_ONGOING, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
    )
}
