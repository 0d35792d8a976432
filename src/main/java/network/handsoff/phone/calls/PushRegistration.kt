package network.handsoff.phone.calls

import kotlinx.coroutines.delay

/**
 * Registers this phone (keyed by its FCM token) with the switchboard and remembers the
 * resulting ring state.
 *
 * Backoff: after failure N it sleeps [RETRY_DELAYS_MS]`[N-1]`, with a fixed
 * [STEADY_DELAY_MS] once past the ladder — no jitter.
 */
class PushRegistration(
    private val client: SwitchboardClient,
    private val kv: KeyValueStore,
    private val kind: String = "phone",
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val onState: (RingRegistration) -> Unit = {},
) {
    /** Whether a [registerUntilTaken] loop is currently awaiting the switchboard.
     *  Read-only to callers. */
    @Volatile
    var attempting: Boolean = false
        private set
    @Volatile
    var state: RingRegistration = RingRegistration.Unknown
        private set

    /** One attempt; stores the token and updates [state] on success.
     *
     *  @param takeover Forwarded to the switchboard to take over ringing from another
     *   device; ordinary registrations leave it `false`. */
    suspend fun registerOnce(
        fcmToken: String,
        takeover: Boolean = false,
    ): RingRegistration {
        val registration =
            when (client.registerPush(fcmToken, kind, takeover = takeover)) {
                RingingState.RINGS_HERE -> RingRegistration.Rings
                RingingState.OTHER_DEVICE_RINGS -> RingRegistration.AnotherDeviceRings
            }
        // The token is stored only after the switchboard answered, so lastSentToken never names a
        // token the switchboard rejected.
        kv.put(K_SENT, fcmToken)
        set(registration)
        return registration
    }

    /**
     * Keep trying [registerOnce] until it lands. Each [SwitchboardError] is surfaced as
     * [RingRegistration.Failing] and followed by a [delayAfterFailure] sleep. After
     * [maxTries] failures the current [state] is returned. Cancellable by the caller's scope.
     */
    suspend fun registerUntilTaken(
        fcmToken: String,
        takeover: Boolean = false,
        maxTries: Int = Int.MAX_VALUE,
    ): RingRegistration {
        var attempt = 0
        try {
            while (true) {
                attempt++
                // A failed attempt escalates to Failing; keep retrying on the backoff and
                // only stop (with the last Failing state) once the retry budget is spent.
                attempting = true
                try {
                    return registerOnce(fcmToken, takeover = takeover)
                } catch (e: SwitchboardError) {
                    set(RingRegistration.Failing(status = e.status, tries = attempt))
                    // With maxTries of 1 or less this returns after the first failure, and no
                    // sleep is taken after the final failed attempt.
                    if (attempt >= maxTries) return state
                }
                // Cleared before the sleep so that attempting is true only while a request is
                // awaiting the switchboard, not during the backoff.
                attempting = false
                sleep(delayAfterFailure(attempt))
            }
        } finally {
            // Also clears the flag on cancellation or on a non-SwitchboardError exception thrown
            // out of registerOnce.
            attempting = false
        }
    }

    /** Report the alert setting for this token. True once the switchboard accepted it
     *  (and it was remembered), false on a [SwitchboardError]. */
    suspend fun registerAlert(fcmToken: String, allowed: Boolean): Boolean {
        return try {
            client.registerAlert(fcmToken, allowed = allowed, kind = kind)
            // The stored pair holds token and setting, so a new token or a flipped setting both
            // miss the match in alertIfChanged.
            kv.put(K_ALERT, "$fcmToken|$allowed")
            true
        } catch (e: SwitchboardError) {
            false
        }
    }

    /** Re-report only when the effective setting changed for this token (not every wake).
     *  False when no token has been registered yet. */
    suspend fun alertIfChanged(allowed: Boolean): Boolean {
        val token = lastSentToken() ?: return false
        val key = "$token|$allowed"
        // A matching stored pair means the switchboard already has this exact setting, so no
        // request is made.
        if (kv.get(K_ALERT) == key) return true
        return registerAlert(token, allowed)
    }

    fun forget() {
        kv.remove(K_SENT)
        kv.remove(K_ALERT)
        // This assigns the field directly rather than through set, so onState is not told about
        // the reset.
        state = RingRegistration.Unknown
    }

    fun lastSentToken(): String? = kv.get(K_SENT)

    private fun set(s: RingRegistration) {
        state = s
        onState(s)
    }

    companion object {
        private const val K_SENT = "push.token"
        private const val K_ALERT = "alert.sent"

        val RETRY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 15_000L, 60_000L)
        const val STEADY_DELAY_MS = 300_000L

        /** Ladder-then-steady. */
        fun delayAfterFailure(failures: Int): Long =
            if (failures in 1..RETRY_DELAYS_MS.size) RETRY_DELAYS_MS[failures - 1] else STEADY_DELAY_MS
    }
}
