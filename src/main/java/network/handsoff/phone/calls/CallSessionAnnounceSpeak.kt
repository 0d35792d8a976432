package network.handsoff.phone.calls

/** Speaks [speak] through the session's announcer and returns its result. */
internal suspend fun CallSession.announceSpeak(speak: String): Boolean = announcer.say(speak)
