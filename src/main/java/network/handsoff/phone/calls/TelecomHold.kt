package network.handsoff.phone.calls

import androidx.core.telecom.CallControlResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Bridges Telecom hold/resume to the call session and owns the single in-flight resume request.
class TelecomHold(private val scope: CoroutineScope, private val session: () -> CallSession?, private val routeNote: () -> Unit = {}) {
    private var ask: Job? = null

    // Telecom changed the hold state: forward it to the session, if any.
    fun hold(held: Boolean) { session()?.onTelecomHold(held) }

    // The call is active again: note the route, then clear hold.
    fun active() { routeNote(); hold(held = false) }

    // Resume tapped. False = no session, or a resume is already in flight (traced). True = a resume was launched: setActive runs, a non-Success result is described, and the call is marked active on success.
    fun tap(setActive: suspend () -> CallControlResult): Boolean {
        val s = session() ?: return false
        if (ask?.isActive == true) { s.traceResume("resume-ignored in-flight"); return false }
        ask = scope.launch {
            HoldResume.ask(s, { val r = setActive(); if (r is CallControlResult.Success) null else describe(r) }, resumeThroughTelecom = { active() })
        }
        return true
    }

    // Call gone: cancel the in-flight resume request.
    fun end() { ask?.cancel() }

    private fun describe(r: CallControlResult): String = (r as? CallControlResult.Error)?.let { "Error(errorCode=${it.errorCode})" } ?: r.toString()
}
