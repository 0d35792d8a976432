/*
 * Turns app state (failures, per-direction voice lights, support status and past attempts) into
 * display text, mostly as Line values built from a headline, an optional detail and often the
 * support action. theyHearYou and youHearThem phrase the routine light states themselves and pass
 * a Light.No reason to the private failure builder. That builder phrases one fault either from
 * your voice's side or from the other person's. tried adds the latest attempt aimed at that same
 * fault. Nothing is stored; each function only assembles strings from its arguments.
 */
package network.handsoff.phone.core

/**
 * The words HON Phone says.
 */
object Words {

    /** A call HON couldn't finish saving. */
    fun callWaiting(name: String?, from: String?): Line = Line(
        text = "A call is waiting to be saved",
        detail = "HON couldn't finish saving the call" +
            (name?.let { " with $it" } ?: "") +
            (from?.let { " from $it" } ?: "") + ".",
        action = support,
        fix = saveWhatCanBeSaved,
    )

    /**
     * Zero or negative counts give null, so nothing is shown; 1 gets singular wording, and 3 gives
     * "3 calls aren't sent yet. Deleting HON Phone loses them."
     */
    fun unsentCalls(count: Int): String? =
        if (count < 1) null else if (count == 1)
            "1 call isn't sent yet. Deleting HON Phone loses it."
        else
            "$count calls aren't sent yet. Deleting HON Phone loses them."

    const val addressLabel: String = "HON Phone"
    const val addressCopied: String = "Copied"
    const val copyAddress: String = "Copy address"
    const val saveWhatCanBeSaved: String = "Save what can be saved"

    /**
     * Counterpart of supportNote for reports outside a call: it refers to the phone, not a call's
     * measurements.
     */
    const val supportNoteOutside: String =
        "What happened on this phone goes with it. You don't have to explain anything."

    /**
     * The when has no else, so a new SupportStatus entry won't compile until it has wording here
     * and in supportLine.
     */
    fun supportLineOutside(s: SupportStatus): String = when (s) {
        SupportStatus.Queued -> "Saved. It goes to HON support once you're back online."
        SupportStatus.Received -> "Received. You don't have to explain anything."
        SupportStatus.SupportHasIt -> "HON support has it. You don't have to explain anything."
    }

    /** The whole invite, as shared: the link, then the code on its own line. */
    fun invite(code: String, link: String): String = "Join me on HON Phone: $link\n$code"

    // ── Support ──
    const val support: String = "Contact HON support"
    const val supportNote: String =
        "This call's measurements go with it. You don't have to explain anything."
    const val supportQueued: String =
        "Saved. It goes to HON support with this call's measurements once you're back online."
    const val supportReceived: String =
        "Received, with this call's measurements. You don't have to explain anything."
    const val supportHasIt: String =
        "HON support has it, with this call's measurements. You don't have to explain anything."

    /**
     * These texts match supportQueued, supportReceived and supportHasIt exactly; edit both places
     * together to keep them alike.
     */
    fun supportLine(s: SupportStatus): String = when (s) {
        SupportStatus.Queued ->
            "Saved. It goes to HON support with this call's measurements once you're back online."
        SupportStatus.Received ->
            "Received, with this call's measurements. You don't have to explain anything."
        SupportStatus.SupportHasIt ->
            "HON support has it, with this call's measurements. You don't have to explain anything."
    }

    const val supportNotSaved: String = "Couldn't save this for HON support. Try again."

    /**
     * Every Failure case carries the support action; CallWaiting reuses callWaiting, which also
     * adds the fix text.
     */
    fun failure(f: Failure): Line = when (f) {
        Failure.InviteNotFound -> Line(
            "This invite didn't work",
            "It has been used, or it doesn't exist.",
            action = support,
        )
        Failure.SignInNotFound -> Line(
            "This sign-in code didn't work",
            "It has been used, or it doesn't exist.",
            action = support,
        )
        Failure.NotReached -> Line(
            "Couldn't reach HON",
            "Your phone may be offline, or HON isn't answering.",
            action = support,
        )
        Failure.InviteNotMade -> Line(
            "Couldn't make an invite",
            "Your phone may be offline, or HON isn't answering.",
            action = support,
        )
        Failure.UploadRefused -> Line(
            "A recording didn't reach HON",
            "It's still on this phone. HON couldn't take it.",
            action = support,
        )
        // With both arguments null, the detail reads just "HON couldn't finish saving the call."
        Failure.CallWaiting -> callWaiting(name = null, from = null)
    }

    /** Whether your voice reaches the other side's device. */
    fun theyHearYou(l: Light, name: String, checkedAgo: Double? = null,
                    device: DeviceKind = DeviceKind.Phone): Line {
        // The title names the other side's device through device.raw and is used only for Yes and
        // Weak.
        val title = "Your voice reaches $name's ${device.raw}"
        return when (l) {
            // NotMeasured and Muted give a headline alone, with no detail and no support action.
            Light.NotMeasured -> Line("Not confirmed yet that your voice reaches $name's ${device.raw}.")
            // The detail is the age of the last check, or nothing when that age is unknown or at
            // most 5 seconds.
            Light.Yes -> Line(title, checked(checkedAgo))
            Light.Muted -> Line("You're muted")
            is Light.Weak -> Line(title, join(
                "The line is weak: ${l.lossPercent}% of your sound is lost on the way.",
                checked(checkedAgo),
            ))
            is Light.No -> failure(l.reason, myVoice = true, name = name, kind = device)
        }
    }

    fun youHearThem(l: Light, name: String, checkedAgo: Double? = null,
                    device: DeviceKind = DeviceKind.Phone): Line {
        // Unlike theyHearYou, this title always says "your phone"; device only reaches the failure
        // wording.
        val title = "$name's voice reaches your phone"
        return when (l) {
            Light.NotMeasured -> Line("Not confirmed yet that $name's voice reaches your phone.")
            Light.Yes -> Line(title, checked(checkedAgo))
            Light.Muted -> Line("$name is muted")
            is Light.Weak -> Line(title, join(
                "The line is weak: ${l.lossPercent}% of the sound is lost on the way.",
                checked(checkedAgo),
            ))
            is Light.No -> failure(l.reason, myVoice = false, name = name, kind = device)
        }
    }

    /**
     * Only ages above 5 seconds are shown, cut to whole seconds: 12.7 gives "Checked 12 s ago",
     * while 5.0 or null gives null.
     */
    private fun checked(ago: Double?): String? =
        ago?.takeIf { it > 5 }?.let { "Checked ${it.toInt()} s ago" }

    /**
     * Joins with one space, or returns a alone when b is null, so a missing age or side adds no
     * trailing space.
     */
    private fun join(a: String, b: String?): String = if (b != null) "$a $b" else a

    /**
     * myVoice picks wording about your voice at name's device rather than name's voice at your
     * phone; kind appears in the myVoice wording and in the LostContact line.
     */
    private fun failure(reason: Reason, myVoice: Boolean, name: String,
                        kind: DeviceKind): Line {
        // This shared title is used only by NotArriving and NoVoiceInSound; the other reasons
        // state the fault in their own headline.
        val title = if (myVoice) "We can't confirm your voice is reaching $name's ${kind.raw}"
        else "We can't confirm $name's voice is reaching you"
        return when (reason) {
            Reason.MicSilent -> Line(
                if (myVoice) "Your microphone is sending silence" else "$name's microphone is sending silence",
                action = support,
            )
            is Reason.NotArriving -> {
                val fact = if (myVoice) "$name's ${kind.raw} reports no new sound from you."
                else "Your phone has received no new sound from $name."
                // Listeners says HON still gets the sound and Speakers says it doesn't; Unknown
                // gives null, so only the fact is shown.
                val side = when (reason.side) {
                    Side.Listeners -> if (myVoice) "HON still receives your sound." else "HON still receives $name's sound."
                    Side.Speakers -> if (myVoice) "HON isn't receiving your sound either." else "HON isn't receiving $name's sound either."
                    Side.Unknown -> null
                }
                Line(title, join(fact, side), action = support)
            }
            Reason.NoVoiceInSound -> Line(
                title,
                if (myVoice) "Sound arrives there, but it doesn't rise and fall with your voice."
                else "Sound arrives, but it doesn't rise and fall with $name's voice.",
                action = support,
            )
            is Reason.BreakingUp -> Line(
                if (myVoice) "Your voice is breaking up on $name's ${kind.raw}" else "$name's voice is breaking up",
                "The line is losing ${reason.lossPercent}% of the sound.",
                action = support,
            )
            // The wording is the same in both directions, and the detail always says
            // "Reconnecting."
            Reason.LostContact -> Line("Lost contact with $name's ${kind.raw}", "Reconnecting.", action = support)
            is Reason.NotAtEar -> when (reason.problem) {
                // Both problems swap whose side is at fault: for myVoice it is name's routing or
                // volume, otherwise yours.
                OutputProblem.SoundOnPhone -> Line(
                    if (myVoice) "Call audio on $name's side is routed to the ${kind.raw}, not the headphones"
                    else "Call audio is routed to your phone, not your headphones",
                    action = support,
                )
                OutputProblem.VolumeOff -> Line(
                    if (myVoice) "$name's volume is very low or off" else "Your volume is very low or off",
                    action = support,
                )
            }
        }
    }

    // ── Did it work? ──

    /** Whether an attempt was aimed at this side and this fault. */
    private fun triedAimedAt(reason: Reason, myVoice: Boolean, attempt: Attempt): Boolean = when (attempt) {
        // Restarting the microphone counts only against your own silent microphone, never against
        // name's.
        Attempt.RestartedMicrophone -> myVoice && reason == Reason.MicSilent
        // Moving sound to headphones counts only when name's voice isn't reaching you because
        // audio goes to your phone.
        Attempt.MovedSoundToHeadphones ->
            !myVoice && reason is Reason.NotAtEar && reason.problem == OutputProblem.SoundOnPhone
        // Reconnecting counts in either direction, for lost contact, missing sound or breaking up.
        Attempt.Reconnected -> reason == Reason.LostContact
            || reason is Reason.NotArriving
            || reason is Reason.BreakingUp
    }

    /**
     * What we already tried against this fault, from the most recent attempt
     * aimed at it; null when no attempt was aimed at it.
     */
    fun tried(attempts: List<Attempt>, fault: Reason, mine: Boolean): String? {
        // lastOrNull scans from the end, so the latest matching attempt wins. For example,
        // [Reconnected, RestartedMicrophone] with a mine=true MicSilent gives the microphone text,
        // while LostContact skips the later entry and gives the backup-route text.
        val last = attempts.lastOrNull { triedAimedAt(fault, mine, it) } ?: return null
        return when (last) {
            Attempt.RestartedMicrophone ->
                "We already restarted your microphone; it didn't help."
            Attempt.MovedSoundToHeadphones ->
                "We already tried to move the sound to your headphones; it didn't help."
            Attempt.Reconnected ->
                "We already tried a backup route on our own; it didn't help."
        }
    }

    // ── Do Not Disturb ──

    fun ringThroughTitle(name: String): String = "Let $name ring through Do Not Disturb"

    fun ringThroughHow(name: String): String =
        "Then open Settings \u203a Notifications \u203a Do Not Disturb \u203a People and allow calls from contacts. Calls from $name then ring through."

    /**
     * addToCard and addedToCard are the before and after forms of the same label.
     */
    fun addToCard(name: String): String = "Add to $name's card"

    fun addedToCard(name: String): String = "Added to $name's card"

    fun peerHold(name: String): String = "$name has put the call on hold"
}
