package network.handsoff.phone.ui

import network.handsoff.phone.calls.WebSignIn

/**
 * Approve the asking sign-in step.
 */
suspend fun approveSignIn(
    signIn: WebSignIn,
    step: WebSignIn.Step,
) {
    // The step must be Asking; any other step throws ClassCastException here.
    signIn.approve(step as WebSignIn.Step.Asking)
}
