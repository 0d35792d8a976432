package network.handsoff.phone.calls

/*
 * Sends the support report that is still waiting to go out.
 */
suspend fun registerForRings() {
    // Despite its name, this only flushes the waiting support report.
    Hon.sendWaitingSupport()
}
