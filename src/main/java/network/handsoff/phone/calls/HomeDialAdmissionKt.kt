@file:JvmName("HomeDialAdmissionKt")

package network.handsoff.phone.calls

import network.handsoff.phone.ui.callInProgress

// A call that is only ringing does not make the home tap busy.
fun homeTapBusy(
    sessionPresent: Boolean,
    sessionOver: Boolean,
    serviceHasCall: Boolean,
    onlyRinging: Boolean,
): Boolean = callInProgress(sessionPresent, sessionOver, serviceHasCall) && !onlyRinging
