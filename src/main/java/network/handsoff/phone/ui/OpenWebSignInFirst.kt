package network.handsoff.phone.ui

import androidx.compose.runtime.MutableState
import network.handsoff.phone.calls.WebSignIn

/** Open the sign-in with the entered code. */
suspend fun openWebSignInFirst(
    signIn: WebSignIn,
    codeState: MutableState<String>,
) {
    // Passes the code as currently entered, including an empty string.
    signIn.open(codeState.value)
}
