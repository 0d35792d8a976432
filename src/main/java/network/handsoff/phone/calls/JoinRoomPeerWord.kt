package network.handsoff.phone.calls

/** Reads the peer's current hold-word from the media and applies it as if observed live. */
internal suspend fun CallSession.joinRoomPeerWord() {
    val (sid, word) = media.peerWord()
    // Goes through the same path as a live change, so join and later updates are handled alike.
    onPeerHoldWord(sid, word)
}
