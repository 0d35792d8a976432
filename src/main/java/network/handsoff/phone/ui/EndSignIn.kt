package network.handsoff.phone.ui

import network.handsoff.phone.calls.WebBrowser
import network.handsoff.phone.calls.WebSignIn

/**
 * End the sign-in for the given browser.
 */
internal suspend fun endSignIn(
    signIn: WebSignIn,
    browser: WebBrowser,
) {
    // Ends by the browser's id, not by the browser object.
    signIn.end(browser.id)
}
