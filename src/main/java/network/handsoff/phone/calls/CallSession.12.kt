package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import network.handsoff.phone.ProbeClock
import network.handsoff.phone.record.ClockMapping
import network.handsoff.phone.record.CutoffView
import network.handsoff.phone.record.OwnStops
import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.RecordingHandle

class CallSession(
    private val media: MediaPort,
    /** The consent-read backend. */
    private val consentRead: suspend (String) -> ConsentFlow.Read,
) {
    internal val scope = CoroutineScope(SupervisorJob())
    internal var handle: RecordingHandle? = null
    private val trace = CopyOnWriteArrayList<Pair<Long, String>>()
    internal var done = false
    internal var resumeFailed = false
    internal val clock = ProbeClock()
    internal var muted = false
    private var inHold = false
    private var micOpened = false
    private var startWallMs = 0L
    private var startElapsedMs = 0L
    private var startup: AnswerCapture? = null
    private var gapStartedMs: Long? = null
    private var callCloseNoted = false
    private var callId: String? = null
    private var clockMapping: ClockMapping? = null
    private var consentEnded = false
    private var farKept = false
    private var holdJob: Job? = null
    private var holdSinceMs = 0L
    private var lastObservation: CallObservation? = null
    private var peerGoneSinceMs: Long? = null
    private var sawHearingFailure = false
    @Volatile
    private var stoppedHere = false
    internal var farAudioState = FarAudioState()
    private var far: FarConsent? = null
    private val consentReadLock = Mutex()
    private val ownStops = OwnStops()

    internal val _ui = MutableStateFlow(CallUi())
    internal var holdCause: String? = null
    private var held = false
    private var peerHeld = false
    private var holdScreen = HoldScreen.NONE

    /**
     * The screen's near-end hold state. Resume failure overrides a remaining hold.
     */
    private fun refreshHoldScreen() = setHoldScreen(when {
        resumeFailed -> HoldScreen.RESUME_FAILED
        inHold && peerHeld && !held -> HoldScreen.PEER_HOLD
        inHold -> HoldScreen.ON_HOLD
        else -> HoldScreen.NONE
    })

    private fun setHoldScreen(screen: HoldScreen) {
        holdScreen = screen
        _ui.update { current ->
            val live = current.phase as? CallPhase.Live ?: return@update current
            if (live.hold == screen) current else current.copy(phase = live.copy(hold = screen))
        }
    }

    /**
     * Checks the hold once a second: fails it when a held peer's audio stays gone for 10 s
     * or when the hold reaches one hour.
     */
    private fun startHoldWatch() {
        // Only one watcher runs at a time; restarting a hold replaces the previous loop rather
        // than adding a second one.
        holdJob?.cancel()
        holdJob = scope.launch {
            if (done || !inHold) return@launch
            // The first check waits a full second, so a hold shorter than that is never ticked or
            // failed.
            delay(1_000L)
            while (!done && inHold) {
                val now = clock.elapsedMs()
                if (peerHeld && (!farAudioState.present || farAudioState.reconnecting)) {
                    // The first tick that finds the held peer's audio missing or reconnecting
                    // starts the 10 s count; any tick with audio back resets it to null.
                    val since = peerGoneSinceMs ?: now.also { peerGoneSinceMs = it }
                    if (now - since >= 10_000L) { failHold("held-peer-gone"); return@launch }
                } else {
                    peerGoneSinceMs = null
                }
                // The one-hour ceiling counts from holdSinceMs, so it applies even while the
                // peer's audio is present.
                if (now - holdSinceMs >= 3_600_000L) { failHold("hold-ceiling"); return@launch }
                note("call-hold-tick local=$held peer=$peerHeld")
                // Re-checked before sleeping so a hold that ended during this tick stops the loop
                // without another delay.
                if (done || !inHold) return@launch
                delay(1_000L)
            }
        }
    }

    private fun failHold(reason: String) {
        if (done) return
        note("call-hold-failed reason=$reason")
        sawHearingFailure = true
        finish(CallPhase.Ended(EndKind.MEDIA_FAILED, if (reason == "hold-ceiling") "Hold ended" else "Audio unavailable", true), true)
    }

    /** Sets the mute state and applies it to the microphone. */
    private fun setMutedState(value: Boolean, source: String) {
        if (value != muted) note(if (value) "muted source=$source" else "unmuted source=$source")
        muted = value
        _ui.update { it.copy(muted = value) }
        applyMic()
    }

    /** Traces a CallKit mute action. */
    private fun noteMuteAction(value: Boolean, source: String) =
        note("callkit-mute-action muted=$value mutedBefore=$muted source=$source mic=${if (micOpened) "open" else "not-open"} phase=${_ui.value.phase::class.simpleName}")

    /** Opens the microphone, noting the first opening. */
    private fun openMic() {
        if (!micOpened) note("microphone-open muted=$muted held=$held")
        micOpened = true; media.openMic()
    }

    /** Pushes mute and hold to the capture and the media, and tracks microphone gaps. */
    private fun applyMic() {
        val startup = startup
        // While the answer capture is in progress it takes the mute and hold state itself; only
        // after that does the recording handle get paused, and then for mute or local hold only.
        if (startup != null) startup.control(muted, inHold || held, clock.elapsedMs(), holdCause) else handle?.micPaused(muted || held)
        media.setMuted(muted)
        val gap = muted || held
        if (gap && gapStartedMs == null) { gapStartedMs = clock.elapsedMs(); note("microphone-gap-start source=${if (muted) "mute" else "hold"}") }
        else if (!gap) gapStartedMs?.let { start -> gapStartedMs = null; note("microphone-gap-end fromMs=${start - (trace.firstOrNull()?.first ?: start)}") }
    }

    /** Keeps the last observation and adds its server time, if any, to the clock mapping. */
    private fun rememberObservation(observation: CallObservation?) {
        if (observation == null) return
        val last = lastObservation
        // An observation without server time only refreshes the agreement id on the previous one,
        // so the last known server timing is kept.
        lastObservation = if (observation.serverNowSeconds == null && last != null) {
            last.copy(myAgreementId = observation.myAgreementId)
        } else {
            observation
        }
        val serverNow = observation.serverNowSeconds ?: return
        // Times are converted to seconds since call start; for example sent 12_500 ms with start
        // 10_000 ms gives 2.5 s.
        val sent = (observation.sentElapsedMs - startElapsedMs) / 1000.0
        val received = (observation.receivedElapsedMs - startElapsedMs) / 1000.0
        clockMapping = ClockMapping.adding(ClockMapping.sample(sent, received, serverNow), clockMapping)
    }

    /**
     * Clamped so events stamped before call start map to second 0 rather than a negative time.
     */
    private fun callSecondsOf(elapsedMs: Long): Double = maxOf(0.0, (elapsedMs - startElapsedMs) / 1000.0)

    /** Places a Stop when this person's refreshed decision calls for one. */
    private fun placeDecision(read: ConsentFlow.Read) {
        if (done || !read.decisionRefreshed) return
        val call = callSecondsOf(clock.elapsedMs())
        val placement = ownStops.decisionRead(
            read.personDecision,
            read.stoppedElsewhere,
            read.askedElapsedMs?.let(::callSecondsOf) ?: call,
            clockMapping,
            call,
        )
        placement?.let { stopRecording(it) }
    }

    private fun placePair(read: ConsentFlow.Read) {
        val reply = read.reply
        if (reply == null || done) return
        val now = callSecondsOf(clock.elapsedMs())
        // Without an observation, the reply is treated as sent now.
        val sent = read.observation?.let { callSecondsOf(it.sentElapsedMs) } ?: now
        val placement = ownStops.pairRead(
            reply.mine,
            CutoffView.fromTree(reply.cutoff?.get("mine")),
            read.excluded,
            sent,
            clockMapping,
            now,
        )
        placement?.let { stopRecording(it) }
    }

    private fun mayRecord(read: ConsentFlow.Read): Boolean = read.consent.bothAgreed

    /** Reads consent every 5 s until the call is done. */
    private suspend fun watchConsent() {
        var phase = 0L
        while (!done) {
            delay(5_000L)
            phase += 5_000L
            if (done) return
            // The lock keeps reads from overlapping, so two reads cannot place Stops or update far
            // consent at once.
            consentReadLock.withLock {
                // Since phase is reset to 0 and then always advances by 5 s first, this condition
                // is always true and every tick polls.
                if (phase >= 5_000L || handle != null) { phase = 0L; pollOnce() }
            }
        }
    }

    private suspend fun pollOnce() {
        if (done) return
        val id = callId ?: return
        // Cancellation is rethrown so stopping the scope still ends the loop; other failures are
        // noted and the tick carries on with a null read.
        val read = try { consentRead(id) } catch (c: CancellationException) { throw c } catch (e: Exception) { note("consent read failed ${e.javaClass.simpleName}: ${e.message}"); null }
        read?.let(::placeDecision)
        // Checked before any state is updated, but the call is ended only after this tick's Stops
        // and observations are applied.
        val destinationMoved = read != null && !done && !sameDestination(read.destination)
        rememberObservation(read?.observation)
        _ui.update { it.copy(theirs = read?.reply?.theirs) }
        val reply = read?.reply != null
        // Before recording starts every read updates far consent; afterwards only reads carrying a
        // reply do, and never once consent has ended.
        if (read != null && (reply || handle == null) && !consentEnded) far = read.far
        if (handle != null && !stoppedHere && reply && consentEnded) read!!.observation?.let { handle?.observe(it) }
        if (handle != null && !stoppedHere && reply && !consentEnded) {
            read!!.observation?.let { handle?.observe(it) }
            takeFarAnswer(read)
            if (!read.consent.bothAgreed) {
                if (!read.mineAgreed && !callCloseNoted) { callCloseNoted = true; note("this person's agreement closed for this call elsewhere: adopted, no Stop placed") }
                // Recording closes for consent only if the far voice had already been kept and the
                // far agreement is no longer Given.
                if (farKept && read.far !is FarConsent.Given) closeForConsent("the far agreement is no longer in force", placed = read.answer != null)
            }
            else if (!destinationMoved) {
                // The wall time is derived from the start wall clock plus elapsed time, so it is
                // unaffected by wall-clock changes during the call.
                val farVoiceCurrent = handle?.farConsent(true, startWallMs + (clock.elapsedMs() - startElapsedMs), read.consent) == true
                if (farVoiceCurrent && !farKept) note("the other person's agreement is standing: their voice is kept from now")
                farKept = farVoiceCurrent
            }
        }
        read?.let(::placePair)
        if (destinationMoved) {
            endForDestination()
            return
        }
        refreshRecordingScreen()
    }

}
