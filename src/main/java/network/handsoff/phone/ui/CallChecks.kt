package network.handsoff.phone.ui

import java.util.WeakHashMap

/** Where this call's quiet checks live — one set per [call], held weakly by the
 *  call itself. A null call gets a fresh set each time. */
object CallChecks {
    /**
     * Weak keys let a finished call's checks be collected with the call.
     */
    private val byCall = WeakHashMap<Any, QuietChecks>()

    /**
     * Synchronized because the shared map may be read from several threads.
     */
    @Synchronized fun of(call: Any?): QuietChecks =
        if (call == null) QuietChecks()
        else byCall.getOrPut(call) { QuietChecks() }
}
