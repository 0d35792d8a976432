package network.handsoff.phone

import android.content.Context
import android.os.PowerManager

/** Holds a partial wake lock so the CPU stays up while the phone rings.
 *  [release] lets it go; the [MAX_MS] timeout bounds it if a release is missed. */
object RingWake {
    private const val TAG = "hon:ring"

    /** Safety timeout so a lock never outlives a missed [release] */
    const val MAX_MS = 10_000L

    private var lock: PowerManager.WakeLock? = null

    /** Start holding the CPU. a repeat call just re-arms the timeout */
    @Synchronized fun hold(context: Context) {
        // The lock is created once and reused, so repeated holds never stack separate locks.
        val held = lock ?: run {
            val pm = context.applicationContext
                .getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
                .apply { setReferenceCounted(false) }.also { lock = it }
        }
        // Not reference counted, so each acquire only resets the timeout and one release frees it.
        held.acquire(MAX_MS)
    }

    /** Release the lock. safe to call when not held */
    @Synchronized fun release() {
        // Skips release when the timeout already expired or hold was never called.
        lock?.takeIf { it.isHeld }?.release()
    }
}
