package network.handsoff.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import network.handsoff.phone.calls.Person

// ─────────────────────────── Home ──────────────────────────────

/**
 * The home screen body: the header with the settings control, the agreement and
 * finish-setup prompts, the people area, and the notices and call controls below it.
 *
 * [recents] is placed below the people area, after the unsent line and before the
 * summaries card. The caller owns the recents' shape and visibility.
 */
@Composable
fun HomeContent(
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
