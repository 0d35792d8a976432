package network.handsoff.phone.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import network.handsoff.phone.calls.WebSignIn

/**
 * Reports the refused line as gone when the effect is disposed, if the line
 * has a fix and the activity is not only being recreated.
 */
class WebSignInRefusedDisposable(
    private val step: WebSignIn.Step,
    private val ctxForGuard: Context,
    private val onFailureGone: (line: String) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // The step must be Refused or the cast throws; lines without a fix are never reported
        // gone.
        if ((step as WebSignIn.Step.Refused).line.fix != null && !isRecreating(ctxForGuard)) {
            onFailureGone(step.line.text)
        }
    }
}
