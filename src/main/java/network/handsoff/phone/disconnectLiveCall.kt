package network.handsoff.phone

import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import kotlin.jvm.internal.Ref

/** Disconnects the live call with the given cause, falling back to a local disconnect. */
internal suspend fun disconnectLiveCall(
    scope: CallControlScope,
    cause: Ref.IntRef,
    id: String,
): CallControlResult =
    try {
        // The cause integer is passed unchecked. IllegalArgumentException switches to the LOCAL
        // fallback.
        scope.disconnect(DisconnectCause(cause.element))
    } catch (e: IllegalArgumentException) {
        // The cause was rejected; retry with a plain local disconnect.
        Probe.log.line(
            "live $id telecom disconnect refused cause=${cause.element}: " + "${e.message}",
        )
        // The fallback is not guarded, so a second failure reaches the caller.
        scope.disconnect(DisconnectCause(DisconnectCause.LOCAL))
    }
