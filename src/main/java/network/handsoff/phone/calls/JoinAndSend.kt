package network.handsoff.phone.calls

/// Drain queued calls one at a time: join each one's upload, then
/// send what waits. Taking the next call and clearing the sending
/// flag happen under one lock, so a call queued mid-send is still
/// taken. A call that fails is logged and dropped.
/// On cancellation the sending flag is cleared before rethrowing.
suspend fun joinAndSend() {
    try {
        while (true) {
            val joinAs = synchronized(Hon.toSend) {
                val top = Hon.toSend.firstOrNull()
                if (top != null) {
                    Hon.toSend.remove(top)
                } else {
                    // Cleared only when the queue is empty under the lock, so a caller that queues
                    // and sees the flag set can rely on this loop taking its call.
                    Hon.sending = false
                }
                top
            } ?: break
            try {
                Hon.support.joinUpload(joinAs)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e   // handled by the outer catch
            } catch (e: Exception) {
                Hon.say("hon: report for call $joinAs not sent ${e.javaClass.simpleName}: ${e.message}")
                // A failed upload skips sending for that call and moves on to the next.
                continue
            }
            try {
                Hon.support.sendWaiting()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e   // handled by the outer catch
            } catch (e: Exception) {
                Hon.say("hon: report for call $joinAs not sent ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Without this the flag would stay set and later calls would be queued with nothing
        // draining them.
        synchronized(Hon.toSend) { Hon.sending = false }
        throw e
    }
}
