package network.handsoff.phone.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import network.handsoff.phone.core.Line

/**
 * Reports the failure as gone when the effect is disposed, unless the
 * activity is only being recreated.
 */
class SummariesSheetFailureDisposable(
    private val failed: Line?,
    private val ctxForGuard: Context,
    private val onFailureGone: (callId: String, line: String) -> Unit,
    private val top: SummariesStop,
) : DisposableEffectResult {
    override fun dispose() {
        // Skipped during recreation so a rotated sheet keeps its failure; top must be an Edition
        // when failed is non-null.
        if (failed != null && !isRecreating(ctxForGuard)) {
            onFailureGone((top as SummariesStop.Edition).callId, failed.text)
        }
    }
}
