package network.handsoff.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import network.handsoff.phone.calls.ConsentWords
import network.handsoff.phone.calls.Person
import network.handsoff.phone.core.Words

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
fun homeUnsentLine(s: HomeState): String = Words.unsentCalls(s.unsent)
