package network.handsoff.phone.ui

import androidx.compose.runtime.DisposableEffectResult
import network.handsoff.phone.calls.WebSignIn

/** Leaving the sheet calls notMe on the sign-in. */
class WebSignInDisposable(
    private val signIn: WebSignIn,
) : DisposableEffectResult {
    /**
     * Runs on every disposal, recreation included, since no guard is checked.
     */
    override fun dispose() {
        signIn.notMe()
    }
}
