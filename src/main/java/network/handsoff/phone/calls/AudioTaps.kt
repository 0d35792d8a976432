package network.handsoff.phone.calls

import network.handsoff.phone.seams.PcmTap

/**
 * Process-wide audio taps for the current call, guarded by claim generations so only
 * the newest claim can install them and only the installed one can release them.
 */
object AudioTaps {
    /** The generation whose taps are installed, or 0 when none. */
    private var installed: Long = 0L

    /** The newest generation handed out by [claim]. */
    private var newest: Long = 0L

    /**
     * Volatile so audio threads can read the taps without taking the lock.
     */
    @Volatile
    var me: PcmTap? = null

    @Volatile
    var them: PcmTap? = null

    /** Hands out a new generation; it supersedes every earlier one. */
    @Synchronized
    fun claim(): Long = ++newest

    /**
     * Installs the taps only if [generation] is still the newest claim. The check and
     * the install happen under one lock.
     */
    @Synchronized
    fun install(
        generation: Long,
        me: PcmTap,
        them: PcmTap,
    ): Boolean {
        // A stale generation changes nothing, so an older call cannot overwrite the newer call's
        // taps.
        if (generation != newest) return false
        this.me = me
        this.them = them
        installed = generation
        return true
    }

    /** Clears the taps only if [generation] is the one installed. */
    @Synchronized
    fun release(generation: Long) {
        // Releasing a superseded generation leaves the newer call's taps in place.
        if (installed != generation) return
        installed = 0L
        me = null
        them = null
    }
}
