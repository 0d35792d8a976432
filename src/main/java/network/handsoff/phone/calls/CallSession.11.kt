package network.handsoff.phone.calls

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.calls.CallPhase.Ended
import network.handsoff.phone.seams.RecordingHandle

class CallSession(
    val role: Role,
    private val media: MediaPort,
    var onLive: () -> Unit,
    val scope: CoroutineScope,
    clock: ProbeClock? = null,
) {
    /** CALLER places the call; CALLEE receives it. */
    enum class Role {
        CALLER,
        CALLEE
    }

    /** Clock for the call's timings; defaults to the system elapsed clock. */
    val clock: ProbeClock = clock ?: SystemElapsedClock

    internal val _ui = MutableStateFlow(CallUi())
    internal val ui: StateFlow<CallUi> = _ui

    /** The other party shown on the screen. */
    internal lateinit var peer: Person

    /** True once the call was answered (noted once). */
    private var answered = false

    /** When this phone learned the call was answered, on [clock]. Null until answered. */
    internal var answeredAtElapsedMs: Long? = null

    /** True once this phone answered the call itself. */
    private var answeredHere = false

    /** True once the call was shown as live on this phone. */
    internal var wasLive = false

    /** Crossed call: the switchboard waits for this phone's ready before the call opens. */
    private var awaitingReady = false

    var crossedWaiting = false

    /** The call's start on [clock]; hold timings are measured from it. */
    internal var startElapsedMs = 0L

    private var callId: String? = null

    /** True once this session finished. */
    internal var done = false

    /** The dial request in flight, CALLER only. */
    private var dialJob: Job? = null

    /** The user hung up while the dial was still in flight. */
    private var cancelWhileDialing = false

    /** The mute and telecom hold state the screen reads. */
    var muted = false
    var held = false

    var liveBacked = false

    /** The text of the live event that opened the caller's side. */
    private var liveText: String? = null

    /** True when the live event that opened the caller's side confirmed the audio. */
    private var liveConfirmed = false

    var startup: AnswerCapture? = null

    /** The recording for this call, told about holds. */
    internal var handle: RecordingHandle? = null

    private var crossedJob: Job? = null

    /** Watches whether the far side's audio keeps arriving while the call is live. */
    val farAudioWatcher = FarAudioWatcher(this.clock)

    var farAudioState = FarAudioState(false, false, false, false)

    internal var farAudioWatching = false
    private var farAudioJob: Job? = null

    /** The reason the current hold started. */
    var holdCause: String? = null

    /** Changes each time a hold ends; announced to the peer with the hold state. */
    private var holdEpoch = ""

    /** Whether the call is currently in the held state. */
    internal var inHold = false

    /** The hold state last announced to the peer. */
    internal var holdTold: Pair<Boolean, String>? = null

    /** When the current hold started, on [clock]. */
    private var holdSinceMs = 0L

    private var holdJob: Job? = null

    private var holdScreen: HoldScreen? = null

    /** Whether the last resume attempt failed. */
    private var resumeFailed = false

    /** The peer has put the call on hold. */
    private var peerHeld = false

    private var peerGoneSinceMs: Long? = null

    /** Hold words seen from each peer session. */
    private val peerHistory = HashMap<String, PeerHistory>()

    /**
     * A mute chosen before telecom reported its own mute state; it wins over
     * telecom's first report.
     */
    internal var pendingMute: Boolean? = null

    /** True once telecom reported a mute state. */
    internal var telecomMuteHeard = false

    /** True once a resume failure was seen outside a hold. */
    private var sawHearingFailure = false

    /** Pushes a mute choice back to telecom when telecom reported a different one. */
    var reapplyMute: (Boolean) -> Unit = { }

    internal var ringbackOn = false

    private var toneWanted = false

    /** The ringback is over for this call. */
    var ringbackFinished = false

    /** Why this phone could not show the ring, or null. */
    private var ringRefusal: String? = null

    /** True once the Live phase was shown with confirmed audio. */
    internal var shownConfirmed = false

    /** Moves the session along on a state the switchboard reports for the call. */
    internal fun apply(e: CallEvent) {
        if (role == Role.CALLER) {
            // Terminal events never start the crossed call wait.
            if (e.awaitReady == true && !awaitingReady && !e.terminal) {
                awaitingReady = true
                note("the switchboard awaits this phone's ready (crossed call)")
            }
            receiveRingback(e)
            when (e.state) {
                "pushed" -> _ui.update { it.copy(phase = CallPhase.Calling(e.text)) }
                "calling" -> _ui.update { it.copy(phase = CallPhase.Calling(e.text)) }
                "ringing" -> _ui.update { it.copy(phase = CallPhase.Ringing(e.text)) }
                "answered" -> {
                    // Once live has been shown, a late answered must not pull the screen back to
                    // connecting.
                    if (!wasLive) _ui.update { it.copy(phase = CallPhase.Connecting(e.text)) }
                    markAnswered("answered")
                    if (awaitingReady) maybeAdmitCaller()
                }
                "live" -> when {
                    // In a crossed call, live waits for this phone's ready and goes through the
                    // crossed path instead.
                    awaitingReady -> {
                        crossedLive(e)
                    }

                    callerOpensOn(e) -> {
                        crossedWaiting = false
                        crossedJob?.cancel()
                        liveBacked = true
                        liveText = e.text
                        liveConfirmed = audioConfirmedBy(e)
                        markAnswered("live")
                        if (!conversationOpen) {
                            _ui.update {
                                // Only calling or ringing are replaced, so a phase already past
                                // them is kept.
                                if (it.phase is CallPhase.Calling || it.phase is CallPhase.Ringing) {
                                    it.copy(phase = CallPhase.Connecting(e.text))
                                } else it
                            }
                            maybeAdmitCaller()
                        } else if (liveConfirmed && wasLive && !shownConfirmed) {
                            // Already live but not yet shown as confirmed.
                            markLive(true, e.text)
                        }
                    }

                    else -> {
                        // A live that does not open the caller's side.
                        if (crossedJob == null) {
                            note("live by ${e.liveBy}: the join's own live, nobody has answered for the other phone's recorder, the conversation stays closed")
                        }
                        // A live made by a join waits for the joiners to be ready before anything
                        // opens.
                        if (e.liveBy == "joined") {
                            awaitJoinersReady()
                        }
                    }
                }

                else -> {}
            }
        } else if (e.state == "live" && answeredHere && conversationOpen) {
            // A timeout live counts as confirmed only when the event says so.
            markLive(e.liveBy != "timeout" || e.confirmed == true, e.text)
        }
        // Terminal handling runs last so the phase updates above still happen before the end.
        if (e.terminal) finishRemote(e)
    }

    /** Starts or stops the local ringback tone on each reported state. */
    private fun receiveRingback(e: CallEvent) {
        if (ringbackFinished) return
        val liveSettles = e.state == "live" && !callerOpensOn(e)
        // An answer, or a live that does not open the caller's side, restarts the tone if it is
        // wanted, so the caller keeps hearing ringback until the conversation opens.
        if ((e.state == "answered" || liveSettles) && toneWanted && !e.ended) {
            startTone()
            return
        }
        // Any state past ringing or any ended event finishes ringback for good; later events
        // return early.
        if (e.ended || e.state !in RINGBACK_STATES) {
            ringbackFinished = true
        }
        // The tone plays only while ringing and the event asks for ringback; every other state
        // stops it.
        if (ringbackOn && !ringbackFinished && e.state == "ringing" && e.ringback && !e.ended) {
            startTone()
        } else {
            stopTone()
        }
    }

    /** Records the first answer once, with its time on [clock]. */
    private fun markAnswered(by: String) {
        // Only the first answer counts, and nothing is recorded once the session is done.
        if (answered || done) return
        answered = true
        if (answeredAtElapsedMs == null) answeredAtElapsedMs = clock.elapsedMs()
        note("call-answered by=$by")
    }

    /**
     * Shows the call as live. [text] replaces the default "Connected to" line;
     * [confirmed] marks the call audio as confirmed.
     */
    private fun markLive(confirmed: Boolean, text: String? = null) {
        // The previous value decides the first-live actions below, which must run once only.
        val wasLive = this.wasLive
        this.wasLive = true
        watchFarAudio()
        if (!wasLive && role == Role.CALLER) markAnswered("live")
        ringbackFinished = true
        stopTone()
        if (confirmed) shownConfirmed = true
        _ui.update { it.copy(phase = CallPhase.Live(text ?: "Connected to ${peer.name}.", confirmed, holdScreen)) }
        // onLive is called once, after the screen shows the call live.
        if (!wasLive && role == Role.CALLER) onLive()
    }

    private fun watchFarAudio() {
        if (done) return
        // Only one watch runs at a time; it is re-armed through scheduleFarAudioCheck.
        if (farAudioWatching) return
        farAudioWatching = true
        farAudioWatcher.update(
            farAudioState.present,
            farAudioState.audio,
            farAudioState.reconnecting,
            farAudioState.alwaysPublished
        )
        scheduleFarAudioCheck()
    }

    internal fun scheduleFarAudioCheck() {
        farAudioJob?.cancel()
        // No remaining time means there is nothing to watch, so no job is started.
        val wait = farAudioWatcher.remainingMs() ?: return
        farAudioJob = scope.launch {
            while (true) {
                kotlinx.coroutines.delay(wait)
                // When the watcher is due, the far audio has stopped for too long and the call
                // ends as failed.
                if (farAudioWatcher.due()) {
                    farAudioWatching = false
                    val state = farAudioState
                    _ui.update { it.copy(phase = CallPhase.Ended(EndKind.FAILED, CaptureWords.farStopped, false)) }
                    finish(_ui.value.phase as CallPhase.Ended, true, "far-media", CaptureWords.farStopped)
                    note(
                        "far-media-stopped alwaysPublished=${state.alwaysPublished} present=${state.present} " +
                            "audio=${state.audio} reconnecting=${state.reconnecting}"
                    )
                    return@launch
                }
                val next = farAudioWatcher.remainingMs() ?: continue
                // Time still remains, so the loop waits again; at zero a stall is recorded,
                // counted against the far side only when it is not reconnecting.
                if (next > 0) continue
                farAudioWatcher.recordStall(!farAudioState.reconnecting)
            }
        }
    }

    /** Ends the session on a terminal state from the far end. */
    private fun finishRemote(e: CallEvent) {
        val fix = e.fix != null
        val kind = when (e.state) {
            "busy" -> EndKind.BUSY
            "no_answer" -> EndKind.NO_ANSWER
            "cancelled" -> EndKind.CANCELLED_THERE
            "offline" -> EndKind.UNCONFIRMED
            // Ended after a live or a local answer is a hang-up there; before that it is a
            // decline (CALLER) or a cancel (CALLEE).
            "ended" -> if (wasLive || answeredHere) EndKind.HUNG_UP_THERE else if (role == Role.CALLER) EndKind.DECLINED_THERE else EndKind.CANCELLED_THERE
            else -> EndKind.FAILED
        }
        // A caller whose peer cannot record ends with the recording failure text, whatever the end
        // kind was.
        if (role == Role.CALLER && (e.cannotRecord == true ||
                (e.state == "failed" && (NotReady.of(e.reason) != null || e.reason == "peer_agreement_unconfirmed")))
        ) {
            note("the other phone cannot record reason=${e.reason}")
            finish(Ended(EndKind.FAILED, CaptureWords.callerOnCalleeFailure(peer.name), false), false, null, CaptureWords.callerOnCalleeFailure(peer.name))
            return
        }
        // A call never answered, or answered with the conversation open, ends with its own end
        // kind and text; an answered call that never opened here gets the connect failure message.
        if ((!answered && e.answered != true) || conversationOpen) {
            if (role == Role.CALLEE) {
                val text = if (kind == EndKind.NO_ANSWER) "Missed call from ${peer.name}" else "Call ended."
                finish(Ended(kind, text, false), false, null, null)
            } else {
                val text = e.text.ifBlank { "Call ended." }
                finish(Ended(kind, text, fix), false, null, null)
            }
        } else {
            // Answered, but the conversation never opened here.
            val msg = "The call couldn't connect, so it has ended. Please try again."
            finish(Ended(kind, msg, fix), false, null, msg)
        }
    }

    /** The user hangs up, declines or cancels; ends the call with the matching end kind. */
    fun hangUp() {
        if (done) return
        val kind = when {
            role == Role.CALLEE && !answeredHere -> EndKind.DECLINED_HERE
            wasLive || answeredHere -> EndKind.HUNG_UP_HERE
            else -> EndKind.CANCELLED_HERE
        }
        val id = callId
        // Without a call id the switchboard does not know the call yet, so nothing remote is ended
        // here.
        if (id == null) {
            // The dial is still in flight; it ends the call itself when it returns.
            cancelWhileDialing = true
            // While the dial is running, it sees the cancel flag and ends the call when it
            // returns; only a dial that already stopped is ended here.
            if (dialJob?.isActive == true) return
            finish(Ended(kind, "Call ended.", false), false, null, null)
            return
        }
        // With a call id the end is sent to the far side as well.
        finish(Ended(kind, "Call ended.", false), true, null, null)
    }

    /** The ring could not be shown; ends the call as failed and notes why. */
    fun couldNotRing(callId: String, reason: String) {
        if (done) return
        this.callId = callId
        openCallTrace(callId)
        ringRefusal = reason
        note("ring not shown reason=$reason")
        finish(Ended(EndKind.FAILED, "Call ended.", true), false, null, null)
    }

    /** The ring expired unanswered. */
    fun ringTimedOut() {
        finish(Ended(EndKind.NO_ANSWER, "Missed call from ${peer.name}", false), false, null, null)
    }

    /** Mirrors telecom's speaker route into the screen state. */
    fun onTelecomSpeaker(speaker: Boolean) {
        _ui.update { it.copy(speaker = speaker) }
    }

    /** A mute chosen before telecom reported its own mute state. */
    fun muteRequested(muted: Boolean) {
        // After telecom has reported once, its own reports rule and early requests are ignored.
        if (done || telecomMuteHeard) return
        pendingMute = muted
        noteMuteAction(muted, "pending-before-session")
        setMutedState(muted, "pending-before-session")
    }

    /** Telecom's mute state; a pending choice made before telecom's first report wins once. */
    fun onTelecomMute(muted: Boolean) {
        if (done) return
        val heardBefore = telecomMuteHeard
        telecomMuteHeard = true
        // The pending choice counts only on telecom's first report; later reports are taken as
        // they come.
        val authoritative = pendingMute?.takeUnless { heardBefore }
        pendingMute = null
        noteMuteAction(muted, "telecom")
        // When the pending choice differs, the screen's mute is left as chosen and telecom is
        // asked to follow; the next report then settles it.
        if (authoritative != null && authoritative != muted) {
            note("mute-reapplied muted=$authoritative telecomSaid=$muted")
            reapplyMute(authoritative)
            return
        }
        setMutedState(muted, source = "telecom")
    }

    /** Telecom put the call on hold or took it off. */
    fun onTelecomHold(held: Boolean) {
        if (done) return
        if (held != this.held) note(if (held) "microphone-held source=hold" else "microphone-resumed source=hold")
        this.held = held
        if (held) resumeFailed = false
        _ui.update { it.copy(held = held) }
        if (held) {
            // The media is held before the hold is entered so nothing leaks out while the state
            // changes.
            media.setHeld(true)
            applyMic()
            applyHold("telecom")
        } else {
            applyMic()
            // The media is released from hold only after the held state has been left and capture
            // told, so audio is not resumed while still marked held.
            applyHold("telecom") { media.setHeld(false) }
        }
    }

    /** Adds a resume step to the call trace. */
    fun traceResume(what: String) = note(what)

    /** Shows or hides the resume prompt on the screen. */
    fun resumeAsking(on: Boolean) {
        if (!done) _ui.update { it.copy(asking = on) }
    }

    /**
     * The peer's hold word ("held"/"active") for its session [sid]. Until the peer has
     * said "active", a "held" within three seconds of its join or of the answer is
     * ignored. Only the current peer session moves the hold, and only when the room
     * does not report the other word.
     */
    internal fun onPeerHoldWord(sid: String?, value: String) {
        if (done || sid == null) return
        val (current, wordRoom) = media.peerWord()
        val history = peerHistory.getOrPut(sid) { PeerHistory(clock.elapsedMs()) }
        when (value) {
            "held", "active" -> {
                val held: Boolean
                if (value == "active") {
                    if (history.joinHeldSinceMs != null && !peerHeld) note("peer-hold-grace-over reason=active")
                    history.saidActive = true
                    history.joinHeldSinceMs = null
                    held = false
                } else {
                    if (!history.saidActive) {
                        val now = clock.elapsedMs()
                        val joinHeldSince = history.joinHeldSinceMs
                        val answeredAt = answeredAtElapsedMs
                        val inGrace = if (joinHeldSince != null) {
                            // Once grace has started, it lasts three seconds from the first
                            // ignored held word, however late that word came.
                            now - joinHeldSince < 3000L
                        } else {
                            // With no grace started yet, the three seconds run from the later of
                            // the answer and this session's first word, so a session seen at 10000
                            // ms after an answer at 8000 ms stays in grace until 13000 ms. Before
                            // any answer, every held word is in grace.
                            answeredAt == null || now - maxOf(answeredAt, history.seenAtMs) < 3000L
                        }
                        if (inGrace) {
                            if (joinHeldSince == null) {
                                history.joinHeldSinceMs = now
                                note("peer-hold-grace-start")
                            }
                            // An ignored held word changes nothing but the grace start, so a later
                            // active still clears it cleanly.
                            return
                        }
                        if (sid == current && !peerHeld) {
                            note("peer-hold-grace-over reason=${if (joinHeldSince != null) "held" else "late"}")
                        }
                    }
                    held = true
                }
                // Words from an earlier peer session still update its history but never move the
                // hold.
                if (sid == current) {
                    when {
                        // When the room already reports the opposite hold word, the peer's word is
                        // only noted and the hold stays as it is.
                        wordRoom != value &&
                            (wordRoom == "held" || wordRoom == "active") ->
                            note(
                                "peer-hold-passed word=" + value +
                                    " room=" + wordRoom
                            )

                        else -> setPeerHold(held)
                    }
                }
            }
        }
    }

    /** Applies or clears the peer's hold. */
    private fun setPeerHold(on: Boolean) {
        // Repeated words for the same hold state do nothing.
        if (on == peerHeld) return
        peerHeld = on
        // Any hold change clears the peer's absence timing.
        peerGoneSinceMs = null
        if (on) {
            media.setPeerHeld(true)
            applyHold("peer")
        } else {
            applyHold("peer") { media.setPeerHeld(false) }
        }
    }

    /** The capture layer's resume result; a failure while suspended is dropped. */
    internal fun onResumeStateChanged(failed: Boolean, line: String?) {
        if (done) return
        // A failure while suspended is expected and would wrongly show the resume error on the
        // hold screen.
        if (failed && suspended) {
            note("resume-failure-dropped while=" + if (held) "hold" else "peer-hold")
            return
        }
        if (failed) sawHearingFailure = true
        if (line != null) note(line, false)
        // The hold screen is refreshed only when the failure flag flips, not on every report.
        if (failed != resumeFailed) {
            resumeFailed = failed
            refreshHoldScreen()
        }
    }

    /**
     * Enters or leaves the held state to match [suspended], runs [afterGap], then
     * updates capture, the far audio watcher, the hold screen and the peer.
     */
    private fun applyHold(reason: String, afterGap: () -> Unit = {}) {
        if (done) return
        // Seconds since the call start, for the trace only.
        val seconds = (clock.elapsedMs() - startElapsedMs) / 1000.0
        if (suspended) {
            if (!inHold) {
                inHold = true
                holdCause = reason
                holdSinceMs = clock.elapsedMs()
                peerGoneSinceMs = null
                // The recording is told about holds only when no startup capture is present; the
                // startup capture gets the state through control below.
                if (startup == null) handle?.hold(true, reason)
                note("call-held reason=$reason seconds=$seconds")
                startHoldWatch()
            }
        } else if (inHold) {
            inHold = false
            if (startup == null) handle?.hold(false, holdCause)
            // A fresh epoch per ended hold lets the peer tell two holds apart even when the held
            // flag reads the same.
            holdEpoch = UUID.randomUUID().toString()
            resumeFailed = false
            holdJob?.cancel()
            holdJob = null
            peerGoneSinceMs = null
            note("call-resumed reason=$reason seconds=$seconds")
        }
        // Capture is told held when either a hold is in force or telecom holds the call, so a peer
        // hold alone also pauses it.
        startup?.control(muted, inHold || held, clock.elapsedMs(), holdCause)
        afterGap()
        // While held, the far side's silence is expected and counts as audio.
        farAudioWatcher.update(
            farAudioState.present,
            inHold || farAudioState.audio,
            farAudioState.reconnecting,
            farAudioState.alwaysPublished
        )
        // The check is re-armed so that the changed audio flag takes effect at once.
        if (farAudioWatching) scheduleFarAudioCheck()
        refreshHoldScreen()
        // Announce only changes, and not the initial unheld state.
        val told = held to holdEpoch
        // The first announcement is skipped when the state is still unheld with no epoch; after
        // any announcement, every change of held or epoch is sent, so a resume that ends a hold is
        // always told.
        if (told != holdTold && (told != (false to "") || holdTold != null)) {
            holdTold = told
            media.announceHold(held, holdEpoch)
        }
    }

    companion object {
        private val RINGBACK_STATES = setOf("pushed", "calling", "ringing")
    }
}
