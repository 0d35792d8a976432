package network.handsoff.phone.calls

/** Forwards a resume-state change of the room to the session. */
internal fun CallSession.joinRoomResumeState(failed: Boolean, note: String?) = onResumeStateChanged(failed, note)
