package network.handsoff.phone.ui

import network.handsoff.phone.calls.AutoReport
import network.handsoff.phone.calls.CallPhase
import network.handsoff.phone.calls.HoldScreen
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.RecordingScreen
import network.handsoff.phone.calls.RingRegistration
import network.handsoff.phone.calls.callTroubled
import network.handsoff.phone.calls.lightTroubles
import network.handsoff.phone.core.Light
import network.handsoff.phone.core.Line
import java.util.Locale

/**
 * The decisions the app makes, pulled out of the screens: what to show and which
 * action is allowed, all from state. Each is one pure function.
 */

/** How long the "call ended" bar stays up. */
const val CALL_ENDED_BAR_MS = 3000L

/** The words on the "call ended" bar. */
const val CALL_ENDED_BAR_WORDS = "Call ended"

/** The consecutive misses that turn a ring line into the failure card. */
const val RING_FAILURES_BEFORE_CARD = 3

/** The Home card's head when a recording was stopped without being kept. */
const val STOP_UNSAVED_HEAD = "Recording stopped."

/** A green light's text that carries this mark is shown amber instead. */
private const val WEAK_MARK = "The line is weak"

/** The hues a person's face can take, picked by their id. */
private val FACE_HUES = floatArrayOf(205f, 262f, 318f, 186f, 232f, 292f, 346f, 218f)

/**
 * Both patterns are used with matches(), so the whole first line must fit, not just part of it.
 */
private val REACHES_MINE = Regex("Your voice reaches .+'s (phone|tablet)")
private val REACHES_THEIRS = Regex(".+'s voice reaches your phone")

/** Which screen a session shows, as one truth rather than scattered branching. */
fun mainScreenFor(onboardingSatisfied: Boolean, signedIn: Boolean, consentDue: Boolean): MainScreen = when {
    // Order matters. Onboarding wins over pairing, and pairing wins over consent, so a signed-out
    // user with consent due still gets PAIRING.
    !onboardingSatisfied -> MainScreen.ONBOARDING
    !signedIn -> MainScreen.PAIRING
    consentDue -> MainScreen.CONSENT
    else -> MainScreen.HOME
}

/**
 * The archive's owner first, then the rest, split by the flag rather than by name.
 * Keeps each group's own order, every person exactly once.
 */
fun orderedPeople(people: List<Person>): List<Person> =
    people.filter { it.archiveOwner } + people.filter { !it.archiveOwner }

/** A stable hue for a person's face, derived from their id. */
fun faceHue(personId: String): Float = FACE_HUES[Math.floorMod(personId.hashCode(), FACE_HUES.size)]

/**
 * The tap to start a call: the agreement gate comes before the microphone gate.
 */
fun dialStep(consentUndecided: Boolean, microphoneGranted: Boolean): DialStep = when {
    consentUndecided -> DialStep.ASK_CONSENT
    !microphoneGranted -> DialStep.ASK_MICROPHONE
    else -> DialStep.DIAL
}

/**
 * The Home card that reports this device's ring registration. A failure only becomes the
 * failure card after a 401 or after enough misses; until then it reads as still setting up.
 */
fun ringCard(r: RingRegistration): RingCard = when (r) {
    RingRegistration.Unknown -> RingCard.Line("Setting up rings on this phone...")
    RingRegistration.Rings -> RingCard.Line("This phone rings when someone calls.", true)
    RingRegistration.AnotherDeviceRings -> RingCard.OtherDevice(
        "Another phone of yours rings for calls.",
        "Ring on this phone",
    )
    is RingRegistration.Failing -> when {
        // A 401 shows the failure card at once, whatever the count. Other failures need 3 tries:
        // tries 2 still reads as setting up, tries 3 shows the card.
        r.status == 401 || r.tries >= RING_FAILURES_BEFORE_CARD -> RingCard.Failure
        else -> RingCard.Line("Setting up rings on this phone...")
    }
}

/**
 * Derive the call screen's plan from the call phase and the recording state.
 * [held] means this phone put the call on hold.
 */
fun callScreenPlan(
    phase: CallPhase,
    recording: RecordingScreen,
    mayBeWriting: Boolean = false,
    held: Boolean = false,
    resumeAsking: Boolean = false,
    peerName: String = "",
): CallScreenPlan {
    val incoming = phase is CallPhase.Incoming
    val ended = phase is CallPhase.Ended
    // Recording words show while the call is up, and after it only if the state outlives the call.
    val showRecording = when {
        // During Connecting and Live the recording state always shows. Incoming, and Ended states
        // that don't outlive the call, show HIDDEN.
        phase is CallPhase.Connecting || phase is CallPhase.Live -> recording
        ended && recording.outlivesTheCall -> recording
        else -> RecordingScreen.HIDDEN
    }
    val live = phase as? CallPhase.Live
    val hold = live?.hold ?: HoldScreen.NONE
    val endedSupport = (phase as? CallPhase.Ended)?.support == true
    // An ended call shows the state's full line. While on hold no recording line shows. Otherwise
    // the calm line shows, which depends on mayBeWriting.
    val recordingLine: String? = when {
        ended -> showRecording.line
        hold == HoldScreen.NONE -> quietRecordingLine(showRecording, mayBeWriting)
        else -> null
    }
    val recordingSupport = showRecording.offersSupport
    val holdLine = hold.lineFor(peerName)
    // Arguments are positional, so their order must match CallScreenPlan's constructor.
    return CallScreenPlan(
        incoming,
        !incoming && !ended,
        !incoming && !ended,
        phase is CallPhase.Live && hold == HoldScreen.NONE,
        false,
        endedSupport,
        recordingLine,
        false,
        false,
        recordingSupport,
        ended,
        holdLine,
        !incoming && !ended,
        held && phase is CallPhase.Live && hold == HoldScreen.ON_HOLD,
        !resumeAsking,
    )
}

/** The calm recording line shown while a call is up, or null when nothing is shown. */
fun quietRecordingLine(recording: RecordingScreen, mayBeWriting: Boolean): String? = when (recording) {
    RecordingScreen.HIDDEN -> null
    RecordingScreen.NEEDS_CONSENT -> "Not recording until you agree."
    RecordingScreen.LOW_STORAGE -> "Not recording because your phone is almost full."
    RecordingScreen.STOPPED_BY_YOU, RecordingScreen.ENDED_BY_CONSENT -> "Recording stopped"
    // For these states the words follow mayBeWriting rather than the state. Even FAILED reads
    // "Recording" while writing may still happen.
    RecordingScreen.RECORDING,
    RecordingScreen.YOUR_VOICE_ONLY,
    RecordingScreen.OTHER_VOICE_ONLY,
    RecordingScreen.FAILED -> if (mayBeWriting) "Recording" else "Not recording"
    RecordingScreen.STOPPED_UNSAVED, RecordingScreen.STOP_NOT_KEPT -> recording.line
    else -> "Not recording"
}

/** Whether the calm recording line offers a stop control. */
fun quietOffersStop(recording: RecordingScreen, mayBeWriting: Boolean): Boolean =
    recording.offersStop && mayBeWriting

/** The "last call" card for an ended call. */
fun lastCallCard(ended: CallPhase.Ended, recording: RecordingScreen): LastCall {
    // With the defaults and an ended phase, recordingLine is the state's own line only when it
    // outlives the call.
    val plan = callScreenPlan(ended, recording)
    return LastCall(ended.text, plan.recordingLine, !recording.holdsHome)
}

/**
 * The last-call card Home shows: only for a troubled call, or the unsaved-stop card when a
 * recording was stopped without being kept.
 */
fun homeLastCall(ended: CallPhase.Ended?, recording: RecordingScreen, unsavedStop: Boolean): LastCall? {
    // A card only exists for a call that callTroubled reports as troubled.
    val card = ended
        ?.takeIf { callTroubled(it, false, recording.offersSupport) }
        ?.let { lastCallCard(it, recording) }
    // The unsaved-stop card takes over when there is no card, when the card has no recording line,
    // or when the state is ENDED_WITH_CALL. It keeps a troubled call's text as its head if there
    // is one.
    if (unsavedStop && (card?.recordingLine == null || recording == RecordingScreen.ENDED_WITH_CALL)) {
        return LastCall(card?.text ?: STOP_UNSAVED_HEAD, RecordingScreen.STOPPED_UNSAVED.line, false)
    }
    return card
}

/** Whether the call screen already shows a failure, at once or through a red light. */
fun callFailureKnown(plan: CallScreenPlan, lights: List<Light>): Boolean =
    callFailureAtOnce(plan) || redLightShown(plan, lights)

fun callFailureAtOnce(plan: CallScreenPlan): Boolean = plan.endedSupport || plan.recordingSupport

fun redLightShown(plan: CallScreenPlan, lights: List<Light>): Boolean =
    plan.lights && lights.any { lightTroubles(it) }

/**
 * Checked in order, so a call that is not live is GONE even while a light is red.
 */
fun inCallTroubleState(callLive: Boolean, lasted: Boolean, redNow: Boolean): AutoReport.InCallTrouble = when {
    !callLive -> AutoReport.InCallTrouble.GONE
    lasted -> AutoReport.InCallTrouble.LASTED
    redNow -> AutoReport.InCallTrouble.PASSING
    else -> AutoReport.InCallTrouble.CLEARED
}

fun consentOpensInCall(recording: RecordingScreen, declined: Boolean): Boolean =
    recording.offersTerms && !declined

fun callModeFor(
    sessionPresent: Boolean,
    sessionOver: Boolean,
    serviceHasCall: Boolean,
    alreadyShowing: Boolean,
    dialing: Boolean,
): CallMode = when {
    // A present session is LIVE unless it is over, the service still has a call, and it isn't
    // already showing. That case falls to PROBE.
    sessionPresent && (alreadyShowing || !sessionOver || !serviceHasCall) -> CallMode.LIVE
    !sessionPresent && dialing -> CallMode.WAITING_FOR_LIVE
    else -> CallMode.PROBE
}

/** The tone of a light, read from its first line (and, for a reaching voice, the whole text). */
fun lightTone(text: String): LightTone {
    // Empty text gives an empty first line, which matches nothing and reads RED.
    val first = (text.lineSequence().firstOrNull() ?: "").trim()
    if (REACHES_MINE.matches(first) || REACHES_THEIRS.matches(first)) {
        // The weak mark is searched in the whole text, not only in the first line.
        return if (text.contains(WEAK_MARK)) LightTone.AMBER else LightTone.GREEN
    }
    if (first.startsWith("Not confirmed yet")) return LightTone.AMBER
    if (first == "You're muted" || first.endsWith(" is muted")) return LightTone.AMBER
    // Any first line not recognised above is RED.
    return LightTone.RED
}

/** Elapsed time as mm:ss, or h:mm:ss from an hour on; negative reads as zero. */
fun formatElapsed(ms: Long): String {
    // Negative input clamps to zero. For example, 65000 gives "01:05", and 3725000 gives 3725 s,
    // shown as "1:02:05".
    val totalSeconds = maxOf(0L, ms) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = totalSeconds % 3600L / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        // Locale.ROOT keeps ASCII digits whatever the device locale.
        String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
    }
}

fun canOfferConsentUpgrade(screen: MainScreen, addingCode: Boolean, pendingDial: Boolean, callActive: Boolean): Boolean =
    screen == MainScreen.HOME && !addingCode && !pendingDial && !callActive

/**
 * explicit only matters when there is no owner and the request was answered.
 */
fun agreementRequest(hasOwner: Boolean, answered: Boolean, explicit: Boolean): AgreementAction = when {
    hasOwner -> AgreementAction.OPEN
    !answered -> AgreementAction.WAIT
    explicit -> AgreementAction.ERROR
    else -> AgreementAction.WAIT
}

/** The problem line for a ring registration that is not ringing on this phone. */
fun ringFailureWords(registration: RingRegistration): Line {
    val failing = registration as? RingRegistration.Failing
    val words = when {
        registration == RingRegistration.AnotherDeviceRings -> "Calls ring on your other device now."
        // A 409 gets the same words as AnotherDeviceRings.
        failing?.status == 409 -> "Calls ring on your other device now."
        failing?.status == 0 -> "No connection to HON right now."
        else -> "HON couldn't confirm this phone can ring."
    }
    return Line("This phone may not ring", words, "Contact HON support")
}

fun homeAgreementRequired(hasAgreement: Boolean, notice: String?): Boolean =
    if (notice != null) notice == "HON Phone needs this agreement before you can call." else !hasAgreement

fun canSignOut(sessionPresent: Boolean, sessionOver: Boolean, serviceHasCall: Boolean): Boolean =
    !callInProgress(sessionPresent, sessionOver, serviceHasCall)

fun callBarElapsed(live: Boolean, startElapsedMs: Long, nowElapsedMs: Long): String =
    formatElapsed(if (live && startElapsedMs > 0L) nowElapsedMs - startElapsedMs else 0L)

fun callEndStep(sameSession: Boolean, returnHome: Boolean, screenShown: Boolean): EndStep = when {
    // screenShown only matters when both returnHome and sameSession hold.
    returnHome && sameSession -> if (screenShown) EndStep.GO_HOME_AND_FINISH else EndStep.FINISH_ONLY
    else -> EndStep.NONE
}

fun agreementRequestOpens(callInProgress: Boolean): Boolean = !callInProgress

fun callBarShown(sessionPresent: Boolean, sessionOver: Boolean, serviceHasCall: Boolean): Boolean =
    sessionPresent && !sessionOver && serviceHasCall

fun callInProgress(sessionPresent: Boolean, sessionOver: Boolean, serviceHasCall: Boolean): Boolean =
    sessionPresent && !sessionOver || serviceHasCall
