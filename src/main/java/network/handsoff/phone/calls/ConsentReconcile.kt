package network.handsoff.phone.calls

/**
 * Reconciles this phone's local agreement record ([ConsentRecord]) with the server's
 * consent row for this phone. Nothing here acts on its own: the caller decides what to
 * do with each [Action] (`action` == null -> nothing to do).
 */
object ConsentReconcile {

    sealed interface Action {
        /** To the server: record the agreement again. */
        data class Agree(val version: Int) : Action
        /** To the server: withdraw the earlier agreement. */
        data object Withdraw : Action
    }

    /* True when the server closed the line for a call at a moment earlier than our local
     * agreement, with the local agreement time moved onto the server's clock
     * (`serverNow` is in seconds, the rest in milliseconds). */
    fun isEarlierCallClose(
        server: PeerConsent,
        local: ConsentRecord?,
        serverNow: Double?,
        nowMs: Long,
    ): Boolean {
        // Only closes with reason "call" can be outrun by a later local agreement; any other
        // reason keeps the withdrawal.
        if (server.closeReason != "call") return false
        val revoked = server.revokedAtMs ?: return false
        // Without a local record or a finite server time the two clocks can't be lined up, so the
        // close is treated as not earlier.
        if (local == null || serverNow == null || !serverNow.isFinite()) return false
        // Moves the local agreement onto the server clock: server now in ms minus how long ago we
        // agreed locally. E.g. serverNow 1000.0 s, nowMs 50_000, agreedAtMs 40_000 gives 990_000.
        val wind = serverNow * 1000.0 - (nowMs - local.agreedAtMs)
        // Only a close strictly before that moment counts as earlier; a close at the same
        // millisecond still blocks re-agreeing.
        return revoked < wind
    }

    /* What to send to the server so its row for this phone matches the local record.
     *
     * `local` = our record of the agreement; `serverMine` = the server's row for it;
     * `decision` = the user's choice for this person, or null when not known;
     * `serverNow` + `nowMs` are used to tell an earlier call close ([isEarlierCallClose]). */
    fun action(
        local: ConsentRecord?,
        serverMine: PeerConsent?,
        decision: PersonDecision? = null,
        serverNow: Double? = null,
        nowMs: Long = System.currentTimeMillis(),
    ): Action? {
        // The checks below run in order and the first match wins: the user's choice, then a server
        // withdrawal, then live reading, then an equal row.
        if (local != null) {
            // The user's choice doesn't allow recording with this peer on this phone.
            if (decision != null && (
                    decision.universal != "agreed" ||
                        local.peerId in decision.excluded ||
                        decision.recordingOnThisDevice == false
                )
            ) return null

            // The server row is withdrawn or revoked, and not by a call close from before our agreement.
            if (serverMine != null &&
                (!serverMine.agreed || serverMine.revokedAtMs != null) &&
                !isEarlierCallClose(serverMine, local, serverNow, nowMs)
            ) return null

            // The server holds version 4 or 6 and the local words already allow live reading.
            if (serverMine != null && serverMine.version in setOf(4, 6) && ConsentWords.allowsLiveReading(local.wordsVersion)) return null

            // The server already holds this agreement.
            if (serverMine != null &&
                serverMine.agreed &&
                serverMine.revokedAtMs == null &&
                serverMine.version == local.wordsVersion &&
                (
                    serverMine.agreementId == null || local.requestId == null ||
                        serverMine.requestId == local.requestId
                    )
            ) return null

            // Re-sends even when the server row only differs in request id, so the server holds
            // the latest request.
            return Action.Agree(local.wordsVersion)
        }

        // No local record: withdraw an agreement the server still holds.
        if (serverMine != null && serverMine.agreed) return Action.Withdraw
        // Neither side holds an agreement, or the server row is already withdrawn.
        return null
    }
}
