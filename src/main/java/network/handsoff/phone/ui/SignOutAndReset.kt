package network.handsoff.phone.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.WebLinkSheet

/**
 * Sign out, then reset the screen state back to sign-in and bump the consent tick.
 *
 * Any pairing that is mid-flight is cut first and the pairing slot is cleared.
 * If anything fails, an error message is shown instead.
 */
internal suspend fun signOutAndReset(
    pairJob: MutableState<Job?>,
    slot: MutableState<PairingSlot>,
    showingSettings: MutableState<Boolean>,
    signedIn: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    addingCode: MutableState<Boolean>,
    reviewingAgreement: MutableState<Boolean>,
    seeingRecentCalls: MutableState<Boolean>,
    ringThroughId: MutableState<String?>,
    pairing: MutableState<PairingState>,
    consentTick: MutableIntState,
    seeingSummaries: MutableState<Boolean>,
    webLink: MutableState<WebLinkSheet>,
    agreementError: MutableState<String?>,
) {
    // Cancelling the pair job before sign-out stops a pairing in flight from writing results after
    // the session ends.
    try {
        pairJob.value?.cancel()
        pairJob.value = null
        slot.value = slot.value.cleared()
        // If sign-out throws, we return early and leave the screen state untouched, so the user
        // stays signed in on screen.
        Hon.signOut()
    } catch (e: Exception) {
        agreementError.value = "Couldn't sign out. Please try again."
        return
    }
    // The screen is reset only after sign-out succeeds, and bumping consentTick forces
    // consent-dependent state to reload.
    try {
        showingSettings.value = false
        signedIn.value = false
        loaded.value = false
        addingCode.value = false
        reviewingAgreement.value = false
        seeingRecentCalls.value = false
        ringThroughId.value = null
        pairing.value = PairingState()
        consentTick.intValue = consentTick.intValue + 1
        seeingSummaries.value = false
        webLink.value = webLink.value.closed()
    } catch (e: Exception) {
        agreementError.value = "Couldn't sign out. Please try again."
    }
}
