package network.handsoff.phone.calls

/** Tell the switchboard this side is ready. */
internal suspend fun CallSession.notifyReady(id: String) {
    // Any exception from the switchboard call reaches the caller unchanged.
    api.ready(id)
}
