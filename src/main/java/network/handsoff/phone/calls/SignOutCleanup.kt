package network.handsoff.phone.calls

/**
 * Tells the summaries and the web sign in that the user signed out.
 */
fun signOutCleanup() {
    // Both are told in turn; neither call suspends or depends on the other.
    Hon.summaries.signedOut()
    Hon.webSignIn.signedOut()
}
