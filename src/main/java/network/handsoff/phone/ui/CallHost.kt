package network.handsoff.phone.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import network.handsoff.phone.HearingLive
import network.handsoff.phone.MainActivity
import network.handsoff.phone.Probe
import network.handsoff.phone.RingService
import network.handsoff.phone.calls.AgreementNotice
import network.handsoff.phone.calls.AutoReport
import network.handsoff.phone.calls.CallControls
import network.handsoff.phone.calls.CallPhase
import network.handsoff.phone.calls.ConsentWords
import network.handsoff.phone.calls.EndKind
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.calls.RecordingScreen

/**
 * The call screen: the live session once there is one, else the ring or the dial as the intent
 * tells it. Every button goes to [CallControls].
 */
@Composable
fun CallHost(info: CallIntentInfo, shown: ShownCall, onFinish: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val session by LiveCalls.current.collectAsState()
    // A tick each second keeps the clock, the lights and the service's state fresh.
    var now by remember { mutableLongStateOf(Probe.clock.elapsedMs()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000L)
            now = Probe.clock.elapsedMs()
        }
    }
    val s = session
    val ui = s?.ui?.collectAsState()?.value
    val mode = callModeFor(s != null, s?.isOver() == true, RingService.hasCall(), s != null && shown.session == s, info.dialing)
    shown.mode = mode
    if (mode == CallMode.LIVE) shown.session = s
    val live = ui?.takeIf { mode == CallMode.LIVE }
    val phase = live?.phase ?: when {
        mode == CallMode.WAITING_FOR_LIVE -> CallPhase.Dialing("Calling ${info.caller}…")
        RingService.hasCall() -> CallPhase.Incoming("Incoming call from ${info.caller}")
        else -> CallPhase.Ended(EndKind.HUNG_UP_THERE, "Call ended.", false)
    }
    val peer = live?.let { it.peer ?: s.peer }
    val recording = live?.recording ?: RecordingScreen.HIDDEN
    val writing = live?.mayBeWriting == true
    val plan = callScreenPlan(phase, recording, writing, live?.held == true, live?.resumeAsking == true, peer?.name ?: info.caller)
    val model = CallModel(
        name = peer?.name ?: info.caller,
        personId = peer?.id.orEmpty(),
        headline = phase.text,
        plan = plan,
        connecting = live?.connecting,
        muted = live?.muted == true,
        speaker = live?.speaker == true,
        elapsed = if (phase is CallPhase.Live) callBarElapsed(true, s?.startElapsedMs ?: 0L, now) else null,
        they = HearingLive.they,
        you = HearingLive.you,
        liveReading = plan.lights,
    )
    val redNow = redLightShown(plan, listOf(HearingLive.theyLight, HearingLive.youLight))
    // A red light that lasts is reported for the call.
    LaunchedEffect(s, redNow) {
        if (s == null || !redNow) return@LaunchedEffect
        val lasted = AutoReport.waitTillItLasted(
            state = {
                inCallTroubleState(s.ui.value.phase is CallPhase.Live, s.troubleLasted,
                    redLightShown(plan, listOf(HearingLive.theyLight, HearingLive.youLight)))
            },
            sleep = { delay(it) },
        )
        if (lasted) Hon.reportCall(AutoReport.inCallKey(s.supportCallId), s.supportCallId, s)
    }
    val troubleSince = remember(s) { TroubleClock() }.update(redNow, now)
    val secondTap = remember { AnswerSecondTap { Probe.clock.elapsedMs() } }
    val actions = CallActions(
        answer = {
            val swallowed = secondTap.swallowed()
            secondTap.answerTapped()
            if (swallowed != null) {
                s?.noteSecondTapSwallowed(swallowed, "answer")
            } else {
                FingerTrace.answer()
                CallControls.answer(context)
            }
        },
        decline = { CallControls.decline(context) },
        end = { CallControls.end(context) },
        mute = { CallControls.setMuted(context, !model.muted) },
        speaker = { CallControls.setSpeaker(context, !model.speaker) },
        done = onFinish,
        home = {
            val step = callEndStep(s != null && shown.session == s, plan.returnHome,
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            if (step != EndStep.FINISH_ONLY) {
                context.startActivity(Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
            if (step != EndStep.NONE) onFinish()
        },
        resume = { CallControls.resume(context) },
    )
    Column(
        Modifier.fillMaxSize().background(HonColors.screen).safeDrawingPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Face(model.name, model.personId, 96.dp, slot = model.faceSlot)
        Heading(model.name, 30)
        Text(model.headline, style = HonType.head(17, color = HonColors.ink2))
        model.connecting?.let { Text(it, style = HonType.body(15)) }
        model.elapsed?.let { Text(it, style = HonType.mono(15)) }
        if (model.liveReading) {
            // Each check hides once it has read well for a while, and shows again when it turns.
            val visible = CallChecks.of(s).update(phase is CallPhase.Live, HearingLive.theyLight, HearingLive.youLight, now)
            listOf(model.they, model.you).forEachIndexed { i, line ->
                if (line != null && i in visible) Text(line, style = HonType.head(15, color = toneColour(lightTone(line))))
            }
            troubleSince?.let { Text("Trouble for ${formatElapsed(now - it)}", style = HonType.mono(13, color = HonColors.bad)) }
        }
        plan.statusLine?.let { Text(it, style = HonType.body(15)) }
        plan.recordingLine?.let { Text(it, style = HonType.body(14)) }
        if (quietOffersStop(recording, writing)) SecondaryButton(ConsentWords.STOP_RECORDING) { CallControls.stopRecording() }
        if (consentOpensInCall(recording, false)) {
            SecondaryButton(ConsentWords.REVIEW_TERMS) {
                context.startActivity(Intent(context, MainActivity::class.java).putExtra(AgreementNotice.EXTRA, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        if (plan.resume) SecondaryButton("Resume", enabled = plan.resumeEnabled, onClick = actions.resume)
        Spacer(Modifier.weight(1f))
        if (plan.controls) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SecondaryButton(if (model.muted) "Unmute" else "Mute", Modifier.weight(1f), onClick = actions.mute)
                SecondaryButton(if (model.speaker) "Earpiece" else "Speaker", Modifier.weight(1f), onClick = actions.speaker)
            }
        }
        if (plan.answerDecline) {
            Row(horizontalArrangement = Arrangement.spacedBy(64.dp)) {
                RoundAction("Decline", HonColors.end, HonIcons.callEnd, onClick = actions.decline)
                RoundAction("Answer", HonColors.ok, HonIcons.call, onClick = actions.answer)
            }
        }
        if (plan.end) RoundAction("End", HonColors.end, HonIcons.callEnd, onClick = actions.end)
        if (plan.done) SecondaryButton("Done", onClick = actions.done)
        if (plan.homeControl || plan.returnHome) SecondaryButton("Home", onClick = actions.home)
    }
}

/** Green, amber or red for a light's line. */
private fun toneColour(tone: LightTone): Color = when (tone) {
    LightTone.GREEN -> HonColors.ok
    LightTone.AMBER -> Color(0xFFE5A83B)
    LightTone.RED -> HonColors.bad
}
