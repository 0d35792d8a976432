package network.handsoff.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import network.handsoff.phone.calls.ConsentWords
import network.handsoff.phone.calls.DeviceSignIn
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.RingThroughCard
import network.handsoff.phone.core.Line
import network.handsoff.phone.core.Words

/**
 * FACE_GRID_FROM is not read in this file.
 */
const val FACE_GRID_FROM = 1

/** The onboarding steps, one card each; the first unfinished blocking step is the current one. */
@Composable
fun OnboardingContent(
    steps: List<StepState>,
    onStep: (OnboardingStep) -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Kicker("Hands Off Network", color = HonColors.accent, modifier = Modifier.padding(top = 12.dp))
        Text("HON Phone", style = HonType.head(40, FontWeight.Black))
        Body("Four quick things, so your phone rings and the other person hears you.")

        // Only unfinished blocking steps can become current; steps that are not blocking are never
        // highlighted. When every blocking step is done, current is null.
        val current = steps.firstOrNull { it.blocking && !it.done }?.step
        steps.forEach { st -> StepCard(st, isCurrent = st.step == current, onStep = onStep) }

        // The skip prompt shows only while a blocking step is still unfinished, so it disappears
        // once the required steps are done even if a caller passes onSkip.
        if (onSkip != null && current != null) {
            Body(
                "Without these your phone may not ring or may not be heard. " +
                    "You can finish them later from the home screen.",
                size = 14,
                color = HonColors.dim,
            )
            SecondaryButton("Not now", onClick = onSkip)
        }
    }
}

@Composable
private fun StepCard(state: StepState, isCurrent: Boolean, onStep: (OnboardingStep) -> Unit) {
    Card {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            StateMark(done = state.done)
            Text(Onboarding.title(state.step), style = HonType.head(19, FontWeight.Bold), modifier = Modifier.weight(1f))
            Text(
                if (state.done) "Done" else "Not done",
                style = HonType.mono(12, true, if (state.done) HonColors.ok else HonColors.dim),
            )
        }
        Body(Onboarding.sentence(state.step), size = 15)
        // Finished steps show no button, so a done step cannot be started again from here.
        if (!state.done) {
            val label = Onboarding.button(state.step)
            // Exactly one card, the current step, gets the primary button. Other unfinished steps
            // still get a secondary button, so they can be done out of order.
            if (isCurrent) {
                PrimaryButton(label, modifier = Modifier.padding(top = 4.dp), onClick = { onStep(state.step) })
            } else {
                SecondaryButton(label, modifier = Modifier.padding(top = 4.dp), onClick = { onStep(state.step) })
            }
        }
    }
}

@Composable
private fun StateMark(done: Boolean) {
    Box(
        Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (done) HonColors.ok else HonColors.faint),
        contentAlignment = Alignment.Center,
    ) {
        // An unfinished step shows an empty faint circle rather than a mark.
        Text(if (done) "✓" else "", style = HonType.head(14, weight = FontWeight.Black, color = HonColors.onAccent))
    }
}

/** The line shown above the invite code field when a tapped link brought the
 *  code; a code typed by hand gets no line. */
fun addInviteLine(s: PairingState): String? = if (s.linkBrought) {
    "A link brought this invite code. Nobody is added until you tap Add."
} else {
    null
}

@Composable
fun AddInviteContent(s: PairingState, onCode: (String) -> Unit, onAdd: () -> Unit, onCancel: (() -> Unit)? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Text("Add someone", style = HonType.head(32, weight = FontWeight.Black))
        // A failure card appears above the form only when the state holds a failure, and the typed
        // code stays in the field so it can be retried.
        s.failure?.let { FailureCard(it) }
        Card {
            addInviteLine(s)?.let { Body(it, size = 15) }
            // Autocorrect and auto-capitalization are off so the keyboard never alters the typed
            // invite code; the field locks while work is running.
            Field(
                placeholder = "Enter an invite code",
                value = s.code,
                onValueChange = onCode,
                keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
                enabled = !s.working,
            )
            // Add stays disabled while the code is blank or only whitespace, and while a request
            // is running, so a second tap during work cannot send the code twice.
            PrimaryButton("Add", Modifier.padding(top = 4.dp), enabled = s.code.isNotBlank() && !s.working, onClick = onAdd)
            // "Not now" is shown only when a cancel action is given.
            onCancel?.let { SecondaryButton("Not now", onClick = it) }
        }
    }
}

@Composable
fun PairingContent(
    s: PairingState,
    onName: (String) -> Unit,
    onCode: (String) -> Unit,
    onPair: () -> Unit,
    onCancel: (() -> Unit)? = null,
) {
    // Decides from the code text alone whether it is a sign-in code, so the name requirement is
    // relaxed as soon as the typed text qualifies.
    val signIn = DeviceSignIn.isSignIn(s.code)
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("HON Phone", style = HonType.head(40, FontWeight.Black))
        s.failure?.let { FailureCard(it) }
        Card {
            if (s.askName) {
                // Shown only when the state asks for a name; otherwise the Continue check ignores
                // the name field entirely.
                Field(
                    placeholder = "Your name",
                    value = s.name,
                    onValueChange = onName,
                    keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    enabled = !s.working,
                )
            }
            // Capitalization and autocorrect are off so the code reaches onCode exactly as typed.
            Field(
                placeholder = "Invite or sign-in code",
                value = s.code,
                onValueChange = onCode,
                keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
                enabled = !s.working,
            )
            // A sign-in code doesn't need a name, even when one is asked for
            PrimaryButton(
                label = "Continue",
                modifier = Modifier.padding(top = 4.dp),
                enabled = s.code.isNotBlank() &&
                    (signIn || !s.askName || s.name.isNotBlank()) &&
                    !s.working,
                onClick = onPair,
            )
            // With no cancel handler the screen offers no way out but pairing.
            if (onCancel != null) {
                SecondaryButton(label = "Not now", onClick = onCancel)
            }
        }
    }
}

@Composable
fun FailureCard(line: Line) {
    // The no-op action and idle state mean any action button shown here does nothing when tapped.
    FailureCardWithAction(line, onAction = {}, actionBusy = false)
}

@Composable
fun FailureCardWithAction(line: Line, onAction: () -> Unit, actionBusy: Boolean) {
    Card(tint = HonColors.bad) {
        Text(line.text, style = HonType.head(19, FontWeight.Black))
        line.detail?.let { Body(it, size = 15) }
        // The button appears only when the line carries an action label, and is disabled while
        // that action is busy.
        line.action?.let { action ->
            PrimaryButton(action, Modifier.padding(top = 4.dp), enabled = !actionBusy, onClick = onAction)
        }
    }
}

@Composable
fun ConsentContent(
    sheet: ConsentWords.Sheet,
    onAgree: () -> Unit,
    onDecline: () -> Unit,
    readOnly: Boolean = false,
    enabled: Boolean = true,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(sheet.title, style = HonType.head(28, FontWeight.Black))
        Body(sheet.intro)
        Card {
            sheet.receives.forEach { line ->
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(
                        Modifier.padding(top = 8.dp).size(6.dp).clip(CircleShape)
                            .background(HonColors.accent)
                    )
                    Body(line, size = 15, color = HonColors.ink)
                }
            }
        }
        Body(sheet.keeping, size = 15)
        Body(sheet.control, size = 14, color = HonColors.dim)
        // The heading and note appear only when the sheet has a recording-start note; a null note
        // drops both.
        sheet.recordingStartNote?.let {
            Text("When recording starts", style = HonType.head(16))
            Body(it, size = 14, color = HonColors.dim)
        }
        // In read-only mode the sheet shows its text with no agree or decline buttons, so onAgree
        // and onDecline are never called.
        if (!readOnly) {
            // Both buttons share one enabled flag, so disabling blocks agreeing and declining
            // alike.
            PrimaryButton(sheet.agree, Modifier.padding(top = 6.dp), enabled = enabled, onClick = onAgree)
            SecondaryButton(sheet.decline, enabled = enabled, onClick = onDecline)
        }
    }
}

/**
 * Non-empty people always show as PEOPLE, even while loading continues; EMPTY needs both no people
 * and loaded true, so an empty list before loading ends reads as LOADING.
 */
fun peopleLoad(people: List<Person>, loaded: Boolean): PeopleLoad = when {
    people.isNotEmpty() -> PeopleLoad.PEOPLE
    !loaded -> PeopleLoad.LOADING
    else -> PeopleLoad.EMPTY
}

/**
 * The line text comes entirely from Words for the unsent count in the state.
 */
internal fun homeUnsentLine(s: HomeState): String? = Words.unsentCalls(s.unsent)

// ─────────────────────────── Home ──────────────────────────────

/**
 * The home screen body: the header with the settings control, the agreement and
 * finish-setup prompts, the people area, and the notices and call controls below it.
 *
 * [recents] is placed below the people area, after the unsent line and before the
 * summaries card. The caller owns the recents' shape and visibility.
 */
@Composable
internal fun HomeContent(
    s: HomeState,
    onCall: (Person) -> Unit,
    onRingHere: () -> Unit,
    onAddSomeone: () -> Unit,
    // The action the outside-call card's control performs.
    onOutsideAction: () -> Unit = {},
    // Where the unfinished-setup card's button leads (the setup checklist).
    onFinishSetup: () -> Unit = {},
    // Where the header's settings control leads.
    onSettings: () -> Unit = {},
    // Where the agreement button leads when a change must be signed first.
    onAgreement: () -> Unit = {},
    // Passed to each person tile; defaulting to no-op keeps the body inert in
    // compositions that pass no destination.
    onRingThrough: (Person) -> Unit = {},
    // Where the home summaries card leads. A no-op default keeps compositions inert.
    onSummaries: () -> Unit = {},
    // The recents block, placed below the people; empty by default.
    recents: @Composable () -> Unit = {},
) {
    // Sections are spaced 20dp apart. A section that renders nothing takes no slot, though an
    // empty recents block still counts as one.
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // The page header: the section title, the settings control trailing.
        Box(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
            Text("Calls", style = HonType.head(18, FontWeight.SemiBold))
            // Aligned to the end inside a centred Box, so the title stays centred whatever the
            // icon's width.
            IconButton(
                onClick = onSettings,
                modifier = Modifier.align(Alignment.CenterEnd),
            ) { SettingsGlyph(tint = HonColors.ink2, size = 22.dp) }
        }

        // An outstanding agreement: one tap leads to where it is signed.
        if (s.agreementRequired) {
            TextButton(onClick = onAgreement) {
                Text("Review terms to continue")
            }
        }
        // Unfinished setup — a card, not a blocker: people and calls render below it.
        if (s.unfinished.isNotEmpty()) {
            // The card shows whenever any setup step is unfinished, even alongside the agreement
            // prompt.
            Card {
                Body(Onboarding.unfinishedLine(s.unfinished), size = 15, color = HonColors.ink)
                SecondaryButton("Finish setup", onClick = onFinishSetup)
            }
        }

        // People area. The first load shows nothing, never the no-people prompt;
        // a true EMPTY state invites; PEOPLE tiles them.
        when (peopleLoad(s.people, s.loaded)) {
            // Nothing renders while loading, so a slow first load never flashes the invite button.
            PeopleLoad.LOADING -> {}
            PeopleLoad.EMPTY -> PrimaryButton("Invite someone", onClick = onAddSomeone)
            PeopleLoad.PEOPLE -> Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
                // Rows of three: five people give one row of 3 and one of 2. An empty list never
                // reaches here, since that case is EMPTY.
                s.people.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach {
                            // The face slot is looked up by id and may be null for people without
                            // a slot entry.
                            PersonTile(it, onCall, Modifier.weight(1f), s.faceSlots[it.id], onRingThrough)
                        }
                        // Pad a short row so tiles keep their third of the width.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }

        // The line for an unsent recording, below the people area.
        homeUnsentLine(s)?.let { line ->
            Text(
                text = line,
                style = HonType.head(14, FontWeight.SemiBold, HonColors.ink),
            )
        }

        // The caller's recents block.
        recents()

        // Latest summaries.
        val summaries = s.summaries
        // With no summaries the card is left out entirely, not shown empty.
        if (summaries != null) SummariesCard(summaries, onSummaries)

        // Ring here — shown only when there's no outside call card.
        if (s.outside == null) {
            // The ring line and the outside card never show together; which one shows depends only
            // on whether s.outside is null.
            RingLine(s, onRingHere)
        }

        // Call outside — the card with its action control and busy state.
        s.outside?.let { outside ->
            FailureCardWithAction(line = outside.line, onAction = onOutsideAction, outside.busy)
        }

        // Action outcome. Hidden while an agreement is outstanding: the agreement
        // button above already stands for why nothing goes out.
        s.callNotice?.takeIf { !s.agreementRequired }?.let {
            // A notice set while an agreement is outstanding is kept in state but not drawn. It
            // shows again once the agreement is no longer required.
            Body(text = it, size = 15, color = HonColors.ink2)
        }

        // Last call — the most recent call this device placed.
        s.lastCall?.let { LastCallCard(it) }

        // Add someone — a control beneath the ringer, only with people present: with
        // none, the invite button above is this.
        if (peopleLoad(s.people, s.loaded) == PeopleLoad.PEOPLE) {
            // The same peopleLoad check as the people area, so this control shows only once tiles
            // are shown. While loading or with no people it is absent.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                IconButton(
                    onClick = onAddSomeone,
                ) {
                    CircledCrossGlyph(tint = HonColors.sage, size = 32.dp)
                }
            }
        }
    }
}

// The tile for a person. It shows the person's face and name, a call action on
// the tile, and a dropdown that offers a ring-through action when the person
// has a card.
@Composable
private fun PersonTile(
    person: Person,
    onCall: (Person) -> Unit,
    modifier: Modifier = Modifier,
    slot: Int? = null,
    onRingThrough: (Person) -> Unit = {},
) {
    // A null card disables both the long press and the dropdown below.
    val card = RingThroughCard.of(person)
    // Per-tile menu state, reset only by dismissing or choosing the item; remember keeps it across
    // recompositions but not when the tile leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(9.dp),
            // Tapping anywhere on the tile calls. When the person has a
            // ring-through card, long-pressing opens a dropdown at the tile.
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClickLabel = "Call ${person.name}",
                    role = Role.Button,
                    onLongClick = card?.let { { menuOpen = true } },
                    onLongClickLabel = card?.title,
                    onClick = { onCall(person) },
                )
                .padding(vertical = 4.dp),
        ) {
            // Fixed 78dp face; the slot parameter passes through unchanged, null by default.
            Face(
                name = person.name,
                personId = person.id,
                size = 78.dp,
                slot = slot,
            )
            Text(
                person.name,
                style = HonType.head(15, FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The menu exists only with a card, matching the long-press handler, which is null without
        // one, so no menu can be opened then.
        if (card != null) {
            // Declared inside the Box after the Column so the dropdown anchors to the tile's
            // top-start corner.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
            ) {
                // The menu closes before the callback runs, so the menu is already shut whatever
                // onRingThrough does.
                DropdownMenuItem(
                    text = { Text(card.title) },
                    onClick = {
                        menuOpen = false
                        onRingThrough(person)
                    },
                )
            }
        }
    }
}

@Composable
private fun RingLine(
    state: HomeState,
    onRingHere: () -> Unit,
) {
    // The OtherDevice card offers a button to move ringing to this device; Line draws nothing
    // here.
    when (val ring = state.ring) {
        RingCard.Failure -> FailureCard(state.ringFailureLine)
        is RingCard.OtherDevice -> Card {
            Body(ring.text, size = 15, color = HonColors.ink)
            SecondaryButton(label = ring.button, onClick = onRingHere)
        }
        is RingCard.Line -> Unit
    }
}

@Composable
private fun LastCallCard(call: LastCall) {
    Card(tint = HonColors.bad) {
        Text(
            call.text,
            Modifier,
            style = HonType.head(19, FontWeight.Black),
        )
        // The recording line appears only when the call has one.
        call.recordingLine?.let { Body(it, Modifier.fillMaxWidth(), size = 14, color = HonColors.ink2) }
    }
}

@Composable
fun JoiningStatusContent(
    loading: Boolean,
    error: String? = null,
    onRetry: () -> Unit,
    onDecline: () -> Unit,
) {
    // While loading, only the spinner shows and the early return skips the message and both
    // buttons, so retry and decline cannot be tapped mid-request.
    if (loading) {
        CircularProgressIndicator(color = HonColors.accent)
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Body("HON Phone needs this agreement before you can call.")
        if (error != null) {
            Body(error)
        }
        PrimaryButton(label = "Retry", onClick = onRetry)
        SecondaryButton(label = "Not now", onClick = onDecline)
    }
}

@Composable
fun SettingsContent(
    agreement: ConsentWords.Sheet?,
    onSignOut: () -> Unit,
    onDone: () -> Unit,
    error: String? = null,
    startOnAgreement: Boolean = false,
    canSignOut: Boolean = true,
) {
    // remember keeps the chosen page across recompositions, so startOnAgreement only sets the
    // first page; changing it later does not move an open dialog.
    val page = remember { mutableStateOf(if (startOnAgreement) SettingsPage.AGREEMENT else SettingsPage.LIST) }
    Dialog(
        onDismissRequest = { settingsBackOrClose(onDone, page) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        settingsDialogBody(onDone, error, canSignOut, onSignOut, agreement, page)
    }
}

/** Outside the dialog, back steps out of the agreement page first, then closes Settings. */
private fun settingsBackOrClose(onDone: () -> Unit, page: MutableState<SettingsPage>) {
    settingsBack(page.value)?.let { page.value = it } ?: onDone()
}

/** The dialog's body: the Settings page, on the page the dialog holds. */
@Composable
private fun settingsDialogBody(
    onDone: () -> Unit,
    error: String?,
    canSignOut: Boolean,
    onSignOut: () -> Unit,
    agreement: ConsentWords.Sheet?,
    page: MutableState<SettingsPage>,
) {
    SettingsPane(agreement, onDone, onSignOut, error, canSignOut, pageState = page)
}

// ---------------- Settings ----------------

@Composable
fun SettingsPane(
    consentSheet: ConsentWords.Sheet?,
    onBack: () -> Unit,
    onSignOut: () -> Unit,
    sessionIssue: String? = null,
    signOutEnabled: Boolean = true,
    handleSystemBack: Boolean = true,
    pageState: MutableState<SettingsPage> = remember { mutableStateOf(SettingsPage.LIST) },
) {
    // The page lives only in remember, so leaving the composition resets Settings to the list.
    var page by pageState
    // System back steps out of a sub-page first and only leaves Settings from the list.
    BackHandler(enabled = handleSystemBack) {
        // A null result means the current page has no parent, so the back press leaves Settings
        // through onBack instead of changing page.
        val previous = settingsBack(page)
        if (previous != null) {
            page = previous
        } else {
            onBack()
        }
    }
    Column(modifier = Modifier.fillMaxWidth().background(HonColors.screen).systemBarsPadding()) {
        CallReturnBar(onBack)
        // Close always leaves Settings through onBack, even from the agreement page, unlike system
        // back.
        TextButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.End),
            content = { Text("Close") },
        )
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A session problem is shown above both the list and the agreement page.
            sessionIssue?.let { Body(it) }
            if (page == SettingsPage.LIST) {
                Text("Settings", style = HonType.head(28, FontWeight.Black))
                SecondaryButton("Recording agreement") { page = SettingsPage.AGREEMENT }
                SecondaryButton("Sign out", enabled = signOutEnabled, onClick = onSignOut)
            } else {
                TextButton(onClick = { page = SettingsPage.LIST }) { Text("Back") }
                // With no sheet loaded, the page shows a short notice in its place.
                if (consentSheet != null) {
                    // The two empty lambdas and the trailing true are passed positionally; their
                    // parameter names in ConsentContent are not visible here, so check its
                    // signature before reordering them.
                    ConsentContent(consentSheet, {}, {}, true)
                } else {
                    Body("HON Phone needs this agreement before you can call.")
                }
            }
        }
    }
}
