package network.handsoff.phone.record

import java.io.File

/**
 * Gate in front of uploading a folder that carries a capture: the folder is held unless
 * identity, agreement, archive binding and call membership all check out.
 */
object CaptureUploadGate {
    data class Lease(val current: () -> Boolean, val transport: UploadTransport? = null)

    fun applies(folder: File): Boolean {
        val manifest = UploadFolder.readManifest(folder)
        val journal = RecordJournal.read(folder)
        return manifest?.capture != null || journal?.capture != null ||
            (manifest == null && File(folder, "call.json").exists()) ||
            (journal == null && File(folder, "record.open.json").exists())
    }

    /** Which capture lease gates this folder, or null when it is not a marked upload. */
    @Throws(UploadError.Held::class)
    fun check(folder: File, sender: Uploader, account: String?, destination: String?): Lease? {
        val manifest = UploadFolder.readManifest(folder)
        val journal = RecordJournal.read(folder)
        // A marker file that exists but does not decode holds the folder.
        if ((manifest == null && File(folder, "call.json").exists()) ||
            (journal == null && File(folder, "record.open.json").exists())) {
            // Holds before any capture lookup, so an undecodable marker never reads as "no
            // capture".
            hold(folder, "capture-unreadable")
        }
        // A folder with neither marker capture is not gated at all.
        val capture = manifest?.capture ?: journal?.capture ?: return null
        val recordedPersonId = (manifest?.personId ?: journal?.personId)
        // The account must be non-blank and equal the recorded person id; a null account always
        // holds.
        if (account.isNullOrBlank() || account != recordedPersonId ||
            !UploadAttribution.accepts(manifest, journal, account)) hold(folder, "identity-mismatch")
        if (capture.malformed != null) hold(folder, "capture-malformed")
        val heldUnsent = manifest?.heldUnsent ?: journal?.heldUnsent
            ?: hold(folder, "agreement-unreadable")
        val owner = heldUnsent["owner"] as? String ?: hold(folder, "agreement-unreadable")
        // Without a manifest, the journal must exist to supply the peer.
        val peer = manifest?.peerId ?: (journal ?: hold(folder, "agreement-unreadable")).peerId
        if (heldUnsent["account"] != account || heldUnsent["peer"] != peer) hold(folder, "agreement-unreadable")
        if (heldUnsent["agreement"] !in setOf("pending", "confirmed", "refused")) hold(folder, "agreement-unreadable")
        // The archive pinned at capture must still be the destination.
        val pinned = UploadFolder.binding(folder).let {
            (it as? UploadFolder.Binding.To)?.archive ?: journal?.destination
        }
        // A damaged binding holds even when the journal names a destination.
        if (UploadFolder.binding(folder) is UploadFolder.Binding.Damaged) hold(folder, "archiveUnreadable")
        // With no pinned archive, any destination passes this check.
        if (pinned != null && destination != pinned) hold(folder, "archiveChanged")
        val callId = manifest?.callId ?: (journal ?: hold(folder, "capture-unreadable")).callId
        // Sampled before the network calls, so an identity change during them is caught below.
        val identityBefore = sender.transport.captureIdentity()
        val membershipStatus = try {
            sender.transport.captureMembership(callId, account)
        } catch (_: Exception) {
            // A failed membership call counts as unconfirmed, never as refused.
            0
        }
        if (membershipStatus != 200) {
            // An intent entry that is not a map, or whose admission is present and not an
            // empty list, counts as granted resources; a non-list intent counts too.
            val admissionUnreadable = when (val intents = if (manifest != null) {
                // An unreadable call.json gives null here and so does not block deletion.
                runCatching { Json.obj(File(folder, "call.json").readText())?.get("intent") }.getOrNull()
            } else null) {
                null -> false
                is List<*> -> intents.any { it !is Map<*, *> || it["admission"].let { a ->
                    a != null && !(a is List<*> && a.isEmpty())
                } }
                else -> true
            }
            // A refused membership with no conversation opened and no granted resources
            // deletes the folder outright.
            val refusedUnopened = membershipStatus == 403 &&
                capture.openedSeconds == null && manifest?.conversationOpenedAt == null &&
                journal?.conversationOpenedAt == null &&
                !admissionUnreadable
            // Deletion happens only on an explicit 403 with nothing opened or granted; it still
            // throws so the caller stops.
            if (refusedUnopened) {
                folder.deleteRecursively()
                throw UploadError.Held("call-membership-refused")
            }
            hold(folder, "call-membership-unconfirmed")
        }
        val agreement = try {
            sender.transport.captureAgreement(account, peer, owner)
        } catch (_: Exception) {
            // A failed or empty agreement lookup holds the folder.
            null
        } ?: hold(folder, "agreement-not-on-file")
        // A lease that is no longer current at this point holds the folder.
        if (sender.transport.captureIdentity() != identityBefore || !agreement.current()) {
            hold(folder, "identity-mismatch")
        }
        return agreement
    }

    @Throws(UploadError.Held::class)
    private fun hold(folder: File, reason: String): Nothing {
        // The reason is recorded before throwing so the hold is visible.
        UploadVisibility.note(folder, reason)
        throw UploadError.Held(reason)
    }
}
