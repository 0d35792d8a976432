package network.handsoff.phone.calls

import android.os.SystemClock
import network.handsoff.phone.ProbeClock

/** The system's wall clock and elapsed-realtime clock. */
object SystemElapsedClock : ProbeClock {
    override fun wallMs(): Long = System.currentTimeMillis()

    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()
}
