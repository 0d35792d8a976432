package network.handsoff.phone

import androidx.core.telecom.CallControlScope

/** Makes the call the active call. */
suspend fun liveLoopSetActive(telecom: CallControlScope) = telecom.setActive()
