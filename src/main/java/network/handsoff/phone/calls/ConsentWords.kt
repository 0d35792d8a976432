package network.handsoff.phone.calls

/**
 * The words of the recording agreement.
 *
 * The agreement reaches past the phone: the other side's audio goes to the
 * owner's Mac, and the Mac's assistant receives its transcript.
 */
object ConsentWords {
    const val AGREEMENT_REQUIRED = "HON Phone needs this agreement before you can call."
    const val AGREEMENT_TITLE = "Recording agreement"
    const val LISTEN_VERSION = 2
    const val NOT_NOW = "Not now"
    const val NO_ELIGIBLE_AGREEMENT = "Calls with this person can't be recorded."
    const val NO_LONGER_PAIRED = "This person is no longer one of your HON contacts."
    const val RECEIPT_MISMATCH = "Your agreement didn't go through. Please agree again."
    const val RECORDING_ONLY_VERSION = 4
    const val RECORDING_START_TITLE = "When recording starts"
    const val SAVE_DECISION_FAILED = "Couldn't save your choice. Please try again."
    const val SAVE_FAILED = "Couldn't save your agreement. Please try again."
    const val STOPPED_CALL = "This call's recording has ended. Your agreement covers your next calls."
    const val SUPERSEDED = "A newer choice replaced this one. Agree again if you want to record."
    /**
     * Shares its text with WITHDRAWAL_SUPERSEDED, so both outcomes read the same to the user.
     */
    const val WITHDRAWAL_MISMATCH = "Recording is stopped on this phone. HON couldn't confirm it."
    const val WITHDRAWAL_SUPERSEDED = "Recording is stopped on this phone. HON couldn't confirm it."

    /** Default version of the per-contact agreement sheet. */
    const val VERSION = 3

    /** Version the universal contact-list ask uses. */
    const val UNIVERSAL_VERSION = 8

    /**
     * Compared elsewhere; ownerPerson checks a decision's universal field against "agreed", not
     * this value.
     */
    const val UNIVERSAL_STATUS = "APPROVED"

    const val UNIVERSAL_RECORDING_ONLY_VERSION = 8

    /** One agreement sheet as shown to the user. */
    data class Sheet(
        val title: String,
        val intro: String,
        /** One sentence per thing the other side's data is or becomes. */
        val receives: List<String>,
        /** Retention said plainly: what is kept, for how long, who controls
         * deletion. */
        val keeping: String,
        /** How recording can be stopped. */
        val control: String,
        val agree: String,
        val decline: String,
        /** Shown under its own heading after the control line, when set. */
        val recordingStartNote: String? = null,
    ) {
        /**
         * The heading string matches RECORDING_START_TITLE; the note and its heading are added
         * together, after the control line and before the agree and decline lines.
         */
        val lines: List<String>
            get() = listOf(title, intro) + receives + listOf(keeping, control) +
                (recordingStartNote?.let { listOf("When recording starts", it) } ?: emptyList()) +
                listOf(agree, decline)

        /** JSON-shaped form of the sheet; the start note only when set. */
        fun tree(): Map<String, Any?> = buildMap {
            put("title", title)
            put("intro", intro)
            put("receives", receives)
            put("keeping", keeping)
            put("control", control)
            put("agree", agree)
            put("decline", decline)
            // The key is left out entirely when there is no note, so from() reads it back as null
            // and a round trip keeps the sheet equal.
            recordingStartNote?.let { put("recordingStartNote", it) }
        }

        companion object {
            /**
             * Every text field except the note must be a present String, or the !! throws; a
             * missing "receives" throws on the cast, while non-string items in it are silently
             * dropped.
             */
            fun from(m: Map<String, Any?>): Sheet = Sheet(
                title = m.str("title")!!,
                intro = m.str("intro")!!,
                receives = (m["receives"] as List<*>).filterIsInstance<String>(),
                keeping = m.str("keeping")!!,
                control = m.str("control")!!,
                agree = m.str("agree")!!,
                decline = m.str("decline")!!,
                recordingStartNote = m.str("recordingStartNote"),
            )
        }
    }

    /** The name of whoever keeps the archive — the user when they own it,
     * otherwise the contact who does. Null if neither is marked. */
    fun owner(me: Person, peer: Person): String? =
        if (me.archiveOwner) me.name else if (peer.archiveOwner) peer.name else null

    /** The live read-along sentence. */
    fun listenLine(owner: String): String =
        "While you talk, $owner's Mac can listen in silently and write out what is said, so $owner's assistant can follow the call. It never speaks and keeps no audio of its own."

    /** The per-contact agreement sheet. Only the live-reading line and the
     * keeping line depend on the version. */
    fun sheet(name: String, viewerIsOwner: Boolean, owner: String, version: Int = VERSION): Sheet {
        // Receives always hold three lines, plus the listen line only at live-reading versions;
        // for example version 3 gives four lines, version 4 gives three.
        val receives = buildList {
            add("$owner's Mac and $owner's notes keep the audio and the written transcript.")
            add("A private page for each call shows the transcript and what was decided, only to the people $owner lists for it.")
            // When the viewer owns the archive the line speaks about the contact's assistant;
            // otherwise it speaks to the viewer.
            add(if (viewerIsOwner) "$name's assistant gets the written transcript, not the audio, unless $name switches audio on."
                else "Your assistant gets the written transcript, not the audio, unless you switch audio on.")
            // Only versions that allow live reading mention it.
            if (allowsLiveReading(version)) add(listenLine(owner))
        }
        return Sheet(
            title = "Record your calls with $name?",
            intro = "Each phone records its own voice. After the call both recordings go to $owner's Mac, which writes them out.",
            receives = receives,
            keeping = "Each phone keeps its recording until $owner's Mac confirms it has it, then deletes it. The server in between deletes its copy within 7 days" +
                // From version 3 on, the server's 7 days count from the Mac's confirmation.
                (if (version >= 3) " of $owner's Mac confirming it has it" else "") +
                ". $owner's archive keeps calls until either of you asks to delete them.",
            control = "Either of you can stop recording at any time on the call screen. Nothing is recorded until you agree, and the other person's voice is kept only if they agreed too.",
            agree = "Agree and record",
            decline = "Call without recording",
        )
    }

    /** Sheet shown when an earlier agreement is renewed. The title names what
     * changed: live reading and keeping when moving from version 1 to 3,
     * otherwise the keeping line alone. The fresh sheet's intro leads its
     * list of receives. */
    fun upgradeSheet(
        name: String,
        viewerIsOwner: Boolean,
        owner: String,
        fromVersion: Int = 1,
        toVersion: Int = VERSION,
    ): Sheet {
        val fresh = sheet(name, viewerIsOwner, owner, version = toVersion)
        // Live reading counts as new only for a move from 1 to exactly VERSION; any other pair,
        // such as 2 to 3, is titled as a keeping change alone.
        val addsLiveReading = fromVersion == 1 && toVersion == VERSION
        return Sheet(
            title = if (addsLiveReading) "Live reading and how long recordings are kept"
                else "How long recordings are kept",
            intro = "The server keeps its copy until $owner's Mac has it, then deletes it within 7 days." +
                if (addsLiveReading) " These words also let $owner's Mac follow your calls live." else " This corrects the earlier keeping line.",
            receives = listOf(fresh.intro) + fresh.receives,
            keeping = fresh.keeping,
            control = fresh.control,
            agree = "Agree",
            decline = "Not now",
        )
    }

    /** Whose Mac a contact reaches: the user when they own it, the contact
     * when they do, otherwise the archive owner only if an agreed decision at
     * a calling version names exactly that owner. */
    fun ownerPerson(me: Person, peer: Person, archive: Person? = null, decision: PersonDecision? = null): Person? {
        // The user's own Mac wins over the contact's, even when both are marked as archive owners.
        if (me.archiveOwner) return me
        if (peer.archiveOwner) return peer
        if (archive == null || decision == null) return null
        // The owner set must equal exactly the archive's id: a decision naming the archive
        // together with another owner, or no owner at all, reaches no Mac.
        return if (decision.universal == "agreed" &&
            decision.version in PersonDecision.CALLING_VERSIONS &&
            decision.ownerIds == setOf(archive.id)
        ) archive else null
    }

    // MARK: Universal (contact-list ask)

    /** The Macs the universal ask can carry: the given archive owner, the
     * user's own Mac, or else each contact's owner, once per id. */
    fun universalOwners(me: Person, people: List<Person>, archive: Person? = null): List<Person> {
        // A given archive owner is used alone, even when the user or contacts also own a Mac.
        if (archive != null) return listOf(archive)
        if (me.archiveOwner) return listOf(me)
        // Contacts with no owner drop out, and a Mac shared by several contacts appears once,
        // keeping its first contact's Person; archive and decision are not passed, so only the
        // user or the contact can be owner here.
        return people.mapNotNull { ownerPerson(me, it) }.distinctBy { it.id }
    }

    /** Display only: the one Mac owner's name, or null when there is none,
     * more than one, or no name. */
    fun universalOwner(me: Person, people: List<Person>, archive: Person? = null): String? =
        universalOwners(me, people, archive).singleOrNull()?.name?.takeIf { it.isNotBlank() }

    fun restorePerson(name: String): String = "Agree again for $name"

    fun stopPerson(name: String): String = "Stop recording for $name"

    const val STOP_EVERYONE = "Stop recording for everyone"
    const val STOP_LIVE_READING = "Stop live reading, keep recording"
    const val STOP_RECORDING = "Stop recording"
    const val RESTORE_EVERYONE = "Agree again for everyone"
    const val REVIEW_AGREEMENT = "Review recording agreement"
    const val REVIEW_TERMS = "Review and agree"

    /** Everything the universal contact-list ask shows, or null when the
     * owner is missing or blank or the version is not 5 to 8. */
    fun universalSheet(version: Int, owner: String? = null): Sheet? {
        // Returns null unless the owner is non-blank and the version is 5 to 8, so callers must
        // handle a missing sheet rather than show an empty name.
        val o = owner?.takeIf { version in setOf(5, 6, 7, 8) && it.isNotBlank() } ?: return null
        // Whether the version is a calling one decides the title, intro, control line and agree
        // button below; only PersonDecision.CALLING_VERSIONS defines which those are.
        val calling = version in PersonDecision.CALLING_VERSIONS

        val title = if (calling) "HON Phone records every call" else "Record your HON calls?"
        val intro = buildString {
            if (calling) append("Recording is what HON Phone is for: every call is written out, so you and your assistant can act on it. ")
            else append("This agreement covers every contact, now and later. ")
            append("Each phone records its own voice. After the call both recordings go to $o's Mac, which writes them out.")
        }
        val receives = buildList {
            // At version 8 the archive keeps the call whether or not its owner is on it.
            add("$o's Mac and $o's notes keep the audio and the written transcript" +
                if (version == 8) ", whether or not $o is on the call." else ".")
            add("A private page for each call shows the transcript and what was decided, only to the people $o lists for it.")
            add("Each person's assistant gets the written transcript, not the audio, unless that person switches audio on.")
            if (allowsLiveReading(version)) add(listenLine(o))
        }
        // Calling versions offer no way to turn recording off.
        val control = if (calling)
            "Recording can't be turned off in HON Phone. If you don't want your calls recorded, don't use HON Phone: sign out in Settings, and nothing more is recorded. Nothing is recorded until you agree, and the other person's voice is kept only if they agreed too."
        else
            "Either of you can stop recording at any time on the call screen. A Stop ends that call's recording. You can stop recording for one person or for everyone at any time, and agree again. Nothing is recorded until you agree, and the other person's voice is kept only if they agreed too."

        // Sheet fields are passed by position here: keeping, control, agree, decline, then the
        // version 8 start note.
        return Sheet(title, intro, receives,
            "Each phone keeps its recording until $o's Mac confirms it has it, then deletes it. The server in between deletes its copy within 7 days of $o's Mac confirming it has it. The archive keeps calls until either of you asks to delete them.",
            control,
            if (calling) "Agree and continue" else "Agree and record",
            NOT_NOW,
            // Only version 8 explains what happens to sound captured while a call rings.
            if (version == 8)
                "While your call rings, your phone holds your voice in memory. If it learns the call was answered, it may keep up to 30 seconds from before the answer; if not, that sound is discarded. When you accept a call, recording may begin after your tap, even if the call doesn't connect. What's kept stays on your phone until the Mac confirms it has it, unless your agreement or your account no longer allows it."
            else null)
    }

    /**
     * Live reading is allowed only at versions 2, 3 and 5; every other version, including the
     * defaults 4 and 8, leaves the listen line out of the sheet.
     */
    fun allowsLiveReading(version: Int): Boolean = version == 2 || version == 3 || version == 5
}
