package network.handsoff.phone.ui

import network.handsoff.phone.calls.DeviceSignIn
import network.handsoff.phone.calls.InviteCode

/**
 * What to do with a code that just arrived by link.
 *
 * [sending] is the code of a request that is already in flight, if any.
 */
fun linkAction(code: String, signedIn: Boolean, sending: String? = null): LinkAction {
    // A sign-in code is never also treated as an invite, so the two flags are never both true.
    val isSignIn = DeviceSignIn.isSignIn(code)
    val isInvite = !isSignIn && DeviceSignIn.isInviteCode(code)
    if (!isSignIn && !isInvite) return LinkAction.IGNORE
    // A signed-in phone has no use for a sign-in code, so the link is dropped rather than queued.
    if (isSignIn && signedIn) return LinkAction.IGNORE

    if (sending != null) {
        // Invites are compared through InviteCode.same, while a sign-in code must match the
        // trimmed in-flight code exactly.
        val repeated =
            (isInvite && InviteCode.same(sending, code)) ||
                (isSignIn && sending.trim() == code)
        return if (repeated) LinkAction.ALREADY_SENDING else LinkAction.WAIT
    }

    return when {
        // Only an invite on a signed-in phone adds a person; sign-in codes reaching here always
        // mean not signed in.
        isInvite && signedIn -> LinkAction.ADD_FORM
        else -> LinkAction.JOIN_FORM
    }
}
