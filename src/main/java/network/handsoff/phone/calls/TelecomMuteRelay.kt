package network.handsoff.phone.calls

// Relays Telecom's mute changes to the call session, keeping one that arrives before a session is attached.
class TelecomMuteRelay {
    private var session: CallSession? = null
    private var pending: Boolean? = null

    // No session yet: remember the mute state for attach. Otherwise pass it on directly.
    fun heard(muted: Boolean) {
        val s = synchronized(this) { session.also { if (it == null) pending = muted } }
        s?.onTelecomMute(muted)
    }

    // Attaches the session and applies any mute state heard before it.
    fun attach(s: CallSession) {
        val p = synchronized(this) { session = s; pending.also { pending = null } }
        p?.let { s.onTelecomMute(it) }
    }
}
