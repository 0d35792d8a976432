package network.handsoff.phone

import network.handsoff.phone.calls.CallSession

/** Waits until the session reports itself closed. */
internal suspend fun awaitSessionClosed(session: CallSession): Unit = session.closed.await()
