/*
 * Renders recent calls in two places: a section on Home and a full-screen dialog listing every
 * row. Both draw each RecentCallRow through the private RecentCall row, which shows the name and
 * an outcome-and-time line and adds a call-back button only when RecentsList.person matches the
 * row to one of the given people. The Home section asks RecentsList whether to appear at all,
 * whether to offer See all, and which rows to show. The dialog shows the rows exactly as passed.
 * No state is held here: onCall, onSeeAll, onClear and onClose go straight back to the caller.
 */
package network.handsoff.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import network.handsoff.phone.calls.Person

/** The Recents section on Home: the entries from [RecentsList.home], and a See all link
 *  when [RecentsList.seeAll] asks for one. Entries render as rows with a call button.
 *
 *  The decisions here are in [RecentsList]. */
@Composable
fun RecentsSection(
    rows: List<RecentCallRow>,
    people: List<Person>,
    onCall: (Person) -> Unit,
    onSeeAll: () -> Unit,
) {
    // When RecentsList.showsSection is false, nothing is emitted, not even the header row.
    if (!RecentsList.showsSection(rows, people)) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted spacer pushes See all to the end of the header. Without the button the
            // header row stays in the column, so the 4dp spacing before the entries still applies.
            Spacer(Modifier.weight(1f))
            if (RecentsList.seeAll(rows)) {
                TextButton(onClick = onSeeAll) { Text(RecentsWords.SEE_ALL) }
            }
        }
        // Home draws only the subset RecentsList.home returns. The dialog below draws every row.
        RecentsList.home(rows).forEach { RecentCall(it, people, onCall) }
    }
}

@Composable
private fun RecentCall(
    row: RecentCallRow,
    people: List<Person>,
    onCall: (Person) -> Unit,
) {
    // The minimum height of 48dp matches the call button's size, so rows with and without a button
    // are at least equally tall.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take all width the button leaves over. Long names and details
        // are cut to one line with an ellipsis instead of pushing the button off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // A missed call colours both lines with HonColors.end. Otherwise the name uses ink and
            // the detail uses dim.
            Text(
                row.name,
                style = HonType.head(16, FontWeight.SemiBold,
                    if (row.missed) HonColors.end else HonColors.ink),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins outcome and time with a middle dot. For example, outcome "Missed" and whenText
            // "2m" read "Missed · 2m".
            Text(
                "${row.outcome} · ${row.whenText}",
                style = HonType.head(13,
                    color = if (row.missed) HonColors.end else HonColors.dim),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Only rows we can actually return get a button.
        RecentsList.person(row, people)?.let { person ->
            // The call button belongs to this row and takes its name — see [RecentsWords].
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = RecentsWords.callBack(row.name),
                        onClick = { onCall(person) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The visible bordered circle is 40dp inside the 48dp clickable circle, so the tap
                // area is larger than the drawn ring.
                Box(
                    Modifier
                        .size(40.dp)
                        .border(1.dp, HonColors.line, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        HonIcons.call, contentDescription = RecentsWords.callBack(row.name),
                        modifier = Modifier.size(18.dp), tint = HonColors.ink,
                    )
                }
            }
        }
    }
}

/**
 * The full recents list, shown in a full-width dialog that covers the app, with the
 * call return bar on top and a close button above the list.
 */
@Composable
fun RecentsScreen(
    rows: List<RecentCallRow>,
    people: List<Person>,
    onCall: (Person) -> Unit,
    onClear: () -> Unit,
    onClose: () -> Unit,
) {
    // Turning off the platform default width lets the dialog span the full width. Back presses and
    // outside dismissals call onClose, the same as the Back button.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Because the dialog covers the whole screen, systemBarsPadding keeps its content clear of
        // the status and navigation bars.
        Column(Modifier.fillMaxSize().background(HonColors.screen).systemBarsPadding()) {
            CallReturnBar(onClose)
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onClose) { Text("Back") }
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Text(
                        RecentsWords.TITLE,
                        style = HonType.head(26, FontWeight.Bold),
                    )
                }
                // The empty message and the Clear button have opposite conditions, so exactly one
                // of them appears after the title.
                if (rows.isEmpty()) item {
                    Text(RecentsWords.EMPTY, style = HonType.body(16))
                }
                // Keys must be unique across rows, because LazyColumn rejects duplicate keys.
                // Keying by id keeps each item's identity when rows are added or cleared.
                items(rows, key = { it.id }) { RecentCall(it, people, onCall) }
                if (rows.isNotEmpty()) item {
                    SecondaryButton(
                        RecentsWords.CLEAR,
                        modifier = Modifier.padding(top = 12.dp),
                        onClick = onClear,
                    )
                }
            }
        }
    }
}
