@file:JvmName("MicrophoneGateKt")

package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Once a second while the coroutine is active, publishes if connected and
 * reports failures other than cancellation, which ends the loop.
 */
internal suspend fun maintainMicrophonePublication(
    connected: () -> Boolean,
    publish: suspend () -> Unit,
    onFailure: (Exception) -> Unit,
) {
    while (coroutineContext.isActive) {
        // Waits before the first attempt, so publication starts one second after the loop begins.
        delay(1000)
        if (!connected()) continue
        try {
            publish()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            onFailure(error)
        }
    }
}
