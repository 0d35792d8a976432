package network.handsoff.phone.calls

import network.handsoff.phone.core.Failure

/**
 * The business rules behind pairing and sign-in. Pure Kotlin+suspend so they're unit-testable
 * without Android.
 */
class PairingFlow(
    private val client: SwitchboardClient,
    private val identity: Identity,
    private val onSignedIn: () -> Unit = {},
) {
    /**
     * First-time sign-in with a one-time code. On success the identity is signed in and
     * [onSignedIn] runs. If [current] says the attempt is outdated by the time the Switchboard
     * answers, the result is reported as [ClaimResult.STALE] and nothing is changed.
     */
    suspend fun signInByCode(code: String, current: () -> Boolean = { true }): ClaimResult {
        if (identity.signedIn) return ClaimResult.ALREADY_SIGNED_IN
        val c = code.trim()
        val claimed: Claimed = try {
            client.claim(c)
        } catch (e: SwitchboardError) {
            // A failure from an outdated attempt is reported as stale, not shown.
            if (!current()) return ClaimResult.STALE
            return when {
                e.status == 403 -> ClaimResult.CODE_NOT_FOUND
                // Status 0, timeouts and rate limits count as not reached, like server errors.
                e.status == 0 || e.status == 408 || e.status == 429 -> ClaimResult.NOT_REACHED
                e.status in 500..599 -> ClaimResult.NOT_REACHED
                else -> ClaimResult.REFUSED
            }
        }
        // Checked only after the claim returns, so an outdated answer never signs in.
        if (!current()) return ClaimResult.STALE
        // Same record as pairing; the only difference is no person has become paired.
        identity.signIn(claimed.deviceToken, claimed.you)
        onSignedIn()
        return ClaimResult.OK
    }

    /** Pair with [code]. Naming [name] only mints a NEW device if not already signed in;
     * otherwise the invite is accepted for the existing device. */
    suspend fun pairByCode(code: String, name: String, current: () -> Boolean = { true }): PairResult {
        val c = code.trim()
        // A phone that is already signed in keeps its token and only accepts the invite, so [name]
        // is ignored.
        if (identity.signedIn) {
            return try {
                val a = client.acceptInvite(c)
                if (!current()) return PairResult.Stale
                // Only your own record is updated here, never the device token.
                identity.refresh(a.you) // keep your own record in sync
                onSignedIn()
                PairResult.Ok(a.pairedWith, a.you, newDevice = false)
            } catch (e: SwitchboardError) {
                if (!current()) PairResult.Stale else PairResult.Failed(failureOf(e), e.status)
            }
        }
        // A blank or all-space name is sent as "Someone".
        val n = name.trim().ifBlank { "Someone" }
        return try {
            val p = client.pair(c, n)
            // An outdated attempt must not sign in over the one that is current.
            if (!current()) return PairResult.Stale
            identity.signIn(p.deviceToken, p.you)
            onSignedIn()
            PairResult.Ok(p.pairedWith, p.you, newDevice = true)
        } catch (e: SwitchboardError) {
            if (!current()) PairResult.Stale else PairResult.Failed(failureOf(e), e.status)
        }
    }

    /** Client errors (except timeout and rate limit) mean the invite wasn't found; the rest, not reached. */
    private fun failureOf(e: SwitchboardError): Failure = when {
        // For example, 404 gives InviteNotFound, while 408, 429, 503 and 0 give NotReached.
        e.status in 400..499 && e.status != 408 && e.status != 429 -> Failure.InviteNotFound
        else -> Failure.NotReached
    }
}
