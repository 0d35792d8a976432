package network.handsoff.phone.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import network.handsoff.phone.calls.CallHistory
import network.handsoff.phone.calls.CallPhase
import network.handsoff.phone.calls.CallUi
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.Me
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.RecordingScreen
import network.handsoff.phone.calls.Summaries
import network.handsoff.phone.calls.SummariesRow
import network.handsoff.phone.core.Line

/**
 * The app root's scrolling column — onboarding → new invite → joining (consent) → home.
 */
@Composable
private fun mainRootBody(
    scrollState: ScrollState,
    screen: MainScreen,
    facts: SystemFacts,
    stepLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    pairingDone: MutableState<Boolean>,
    scope: CoroutineScope,
    summaries: Summaries,
    history: CallHistory,
    agreementAsked: Boolean,
    me: Me?,
    callLauncher: ManagedActivityResultLauncher<String, Boolean>,
    dialed: MutableState<Boolean>,
    file: File,
    selectedPersonId: MutableState<String?>,
    moreOpen: MutableState<Boolean>,
    stepRequest: MutableIntState,
    skippedSteps: MutableState<Set<OnboardingStep>>,
    pairing: MutableState<PairingState>,
    pairingError: MutableState<String?>,
    inviteLink: MutableState<InviteLinks>,
    addingPeople: MutableState<Boolean>,
    joining: MutableState<Boolean>,
    joined: MutableState<Boolean>,
    refresh: MutableIntState,
    pairingSent: MutableState<Boolean>,
    people: State<List<Person>>,
    agreementShown: MutableState<Boolean>,
    consentError: MutableState<String?>,
    callUi: State<CallUi?>,
    ringResult: State<RingResult?>,
    lastCallId: State<String?>,
    agreementVersion: State<String?>,
    outsideAsk: MutableState<OutsideAsk?>,
    outsideSent: MutableState<Boolean>,
    summariesOn: State<Boolean>,
    callsToday: State<Int>,
    callState1: MutableState<Boolean>,
    callState2: MutableState<Boolean>,
    callState3: MutableState<Boolean>,
    ringing: MutableState<Boolean>,
    ringFailure: MutableState<Line?>,
    showHelp: MutableState<Boolean>,
    peopleList: List<Person>,
    inviteList: MutableState<Boolean>,
    callError: State<String?>,
) {
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(scrollState)
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp)
    ) {
        when (screen) {
            MainScreen.ONBOARDING -> OnboardingContent(
                Onboarding.steps(facts),
                { step: OnboardingStep -> openStep(stepLauncher, context, stepRequest, step) },
                {
                    // Skipping marks every step still missing as skipped and copies the set to
                    // SystemState so it outlives this composition.
                    skippedSteps.value = Onboarding.missing(facts)
                    SystemState.skipped = skippedSteps.value
                },
            )

            MainScreen.PAIRING -> PairingContent(
                pairingView(pairing, pairingError, inviteLink),
                { name: String -> pairing.value = pairing.value.withName(name, inviteLink.value.out != null) },
                { code: String -> pairing.value = pairing.value.withCode(code, inviteLink.value.out != null) },
                {
                    finishPairing(
                        scope, inviteLink, pairing, pairingDone, pairingError, addingPeople, joining,
                        history, summaries, joined, refresh, pairingSent,
                    )
                },
            )

            MainScreen.CONSENT -> if (agreementAsked) {
                // The agreement request is only raised after joining, so me is expected to be set
                // here; a null me would throw.
                UniversalConsentContent(people.value, me!!) {
                    // Consuming the request before bumping refresh keeps the next recomposition
                    // from routing back to this consent screen.
                    Hon.consumeAgreementRequest()
                    agreementShown.value = false
                    refresh.intValue++
                }
            } else {
                JoiningStatusContent(
                    !joined.value || joining.value,
                    consentError.value,
                    { retryJoin(scope, joining, history, summaries, joined, refresh) },
                    {
                        try {
                            // Deferral is stored first, so if storing throws, the request stays
                            // pending and the error text is shown instead of the screen moving on.
                            Hon.consent.store.deferUniversal()
                            Hon.consumeAgreementRequest()
                            agreementShown.value = false
                            refresh.intValue++
                        } catch (_: Exception) {
                            consentError.value = "Couldn't save your choice. Please try again."
                        }
                    },
                )
            }

            MainScreen.HOME -> if (addingPeople.value) {
                AddInviteContent(
                    pairingView(pairing, pairingError, inviteLink),
                    { code: String -> pairing.value = pairing.value.withCode(code, inviteLink.value.out != null) },
                    {
                        finishPairing(
                            scope, inviteLink, pairing, pairingDone, pairingError, addingPeople, joining,
                            history, summaries, joined, refresh, pairingSent,
                        )
                    },
                    {
                        // Leaving the add flow resets pairing to a fresh state so a half-entered
                        // code is not carried into the next attempt.
                        addingPeople.value = false
                        pairing.value = PairingState()
                    },
                )
            } else {
                val ui = callUi.value
                val ended = ui?.phase as? CallPhase.Ended
                val ask = outsideAsk.value
                val home = HomeState(
                    me?.name ?: "",
                    orderedPeople(people.value),
                    joined.value,
                    ringCard(ringResult.value),
                    ringFailureWords(ringResult.value),
                    if (lastCallId.value != null) {
                        homeLastCall(ended, ui?.recording ?: RecordingScreen.HIDDEN, true)
                    } else null,
                    agreementVersion.value,
                    homeAgreementRequired(Hon.consent.store.hasRequiredAgreement, agreementVersion.value),
                    FaceBook(Hon.settings).settle(people.value, me?.id ?: "", Hon.peopleComplete),
                    Onboarding.unfinished(facts, skippedSteps.value),
                    if (ask != null) OutsideCard(ask.line(), outsideSent.value) else null,
                    SummariesRow.of(summariesOn.value, facts.notifications),
                    callsToday.value,
                )
                HomeContent(
                    home,
                    { person: Person ->
                        callPerson(me, context, callLauncher, callState1, callState2, scope, callState3, dialed, person)
                    },
                    { Hon.push.lastSentToken()?.let { Hon.ringOnThisPhone(it) } },
                    { ringNow(scope, ringing, context, ringFailure) },
                    { answerOutside(scope, outsideAsk, outsideSent, context, file) },
                    {
                        // Clearing the skipped set brings the unfinished onboarding steps back
                        // onto the home screen, both here and in SystemState.
                        skippedSteps.value = emptySet()
                        SystemState.skipped = skippedSteps.value
                    },
                    { showHelp.value = true },
                    { reviewAgreement(agreementAsked, joined, agreementShown, consentError) },
                    { person: Person -> selectedPersonId.value = person.id },
                    { moreOpen.value = true },
                ) {
                    mainRootHome(
                        peopleList, me, context, callLauncher, dialed, scope, inviteList, people,
                        callState1, callState2, callState3,
                    )
                }
                // The ring failure card is shown only while the home screen shows its ring and
                // invite cards, which depends on whether an outside ask is pending.
                if (homeShowsRingAndInviteCards(outsideAsk.value)) {
                    ringFailure.value?.let { FailureCard(it) }
                }
                // Consent and call errors and each stored consent failure are merged, with
                // identical texts shown once.
                val messages = listOfNotNull(consentError.value, callError.value)
                    .plus(Hon.consent.store.consentFailures.values)
                    .distinct()
                for (message in messages) {
                    Text(message, color = HonColors.Ink)
                }
            }
        }
    }
}

/**
 * What the home screen shows under its cards: the open person's card, or the invite actions.
 */
@Composable
private fun mainRootHome(
    peopleList: List<Person>,
    me: Me?,
    context: Context,
    secondLauncher: ManagedActivityResultLauncher<String, Boolean>,
    dialedState: MutableState<Boolean>,
    scope: CoroutineScope,
    inviteList: MutableState<Boolean>,
    people: State<List<Person>>,
    callState1: MutableState<Boolean>,
    callState2: MutableState<Boolean>,
    callState3: MutableState<Boolean>,
) {
    var sharing by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Person?>(null) }
    var removePerson by remember { mutableStateOf<Person?>(null) }

    // Looks up the selected person again in the current list so the card always shows fresh data;
    // if that person is no longer in the list, the card closes and the invite actions show
    // instead.
    peopleList.firstOrNull { it.id == selected?.id }?.let { fresh ->
        PersonCard(
            person = fresh,
            selfId = me?.id,
            onClose = { selected = null },
            onCall = {
                placeSystemCall(fresh, "inNetwork", context, secondLauncher) { dialedState.value = true }
            },
            onSms = {
                fresh.numbers.firstOrNull()?.let { openSms(context, it) }
                selected = null
            },
            onZap = {
                scope.launch { Hon.ring(fresh.id) }
                selected = null
            },
            onRename = if (fresh.id == me?.id) null else { name ->
                Hon.rename(fresh.id, name); selected = null
            },
            onAskBack = if (fresh.connected || fresh.id == me?.id) null else {
                { Hon.askBack(fresh.id) { inviteList.value = true }; selected = null }
            },
            onRemove = if (fresh.id == me?.id) null else { { removePerson = fresh; selected = null } },
        )
    } ?: run {
        // How many more contacts can be added, given how many people are in the list now; zero or
        // less switches the hint to the removal message.
        val remaining = Hon.contactsLeft(people.value.size)

        val proof = Hon.defaultReadiness()
        ReadinessChecklist(
            Hon.readiness(proof),
            if (proof.callScreeningLastResolved) "Call screening expired; re-enable HonScreen" else null,
        )

        ActionCard(
            primary = if (sharing) "Creating invite..." else "Invite people",
            onPrimary = if (sharing || me == null) null else {
                {
                    sharing = true
                    scope.launch {
                        // A failed share is ignored so that sharing is always reset and the button
                        // becomes usable again.
                        try {
                            Hon.sharePairingLink(shareText(me), context)
                        } catch (_: Exception) {
                        }
                        sharing = false
                    }
                }
            },
            secondary = "Add people",
            onSecondary = { inviteList.value = true },
            hint = if (remaining > 0)
                "You can add up to $remaining phone number${if (remaining == 1) "" else "s"}."
            else
                "Hands Off links 6 phones. You can remove someone to add another."
        )
    }
}
