package network.handsoff.phone.ui

import network.handsoff.phone.calls.CallPhase
import network.handsoff.phone.calls.CallUi

/**
 * Has the live call finished? True once the UI phase is [CallPhase.Ended].
 */
internal suspend fun isCallEnded(ui: CallUi): Boolean {
    // Only the Ended phase counts, so any other phase reads as a call still in progress.
    return ui.phase is CallPhase.Ended
}
