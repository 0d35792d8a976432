package network.handsoff.phone.calls

/** Waits for the first far-direction sound of the call. */
internal suspend fun CallSession.awaitFirstFarSound() {
    // Suspends until firstFarSound returns.
    firstFarSound()
}
