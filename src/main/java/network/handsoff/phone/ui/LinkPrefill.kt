package network.handsoff.phone.ui

import network.handsoff.phone.calls.DeviceSignIn

/**
 * Fills the pairing form with a code that arrived by link.
 *
 * Returns null while a request is working, or for a sign-in code when this
 * phone is already signed in.
 */
fun PairingState.prefilledFromLink(code: String, signedIn: Boolean): PairingState? =
    if (working || (signedIn && DeviceSignIn.isSignIn(code))) {
        // Null tells the caller to leave the form untouched.
        null
    } else {
        // Clears any earlier failure so the prefilled code starts with a clean form.
        copy(code = code, askName = !signedIn, failure = null, asked = null, linkBrought = true)
    }
