package network.handsoff.phone.calls

/** Applies a live hold-word change of the peer to the session. */
internal suspend fun CallSession.joinRoomHoldWord(sid: String?, word: String?) {
    // Applied the same way as a hold-word read from the media at join.
    onPeerHoldWord(sid, word)
}
