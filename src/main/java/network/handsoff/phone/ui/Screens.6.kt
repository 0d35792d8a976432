package network.handsoff.phone.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.RingThroughCard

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
            // Fixed 78dp face; slotNumber passes slot through unchanged, null by default.
            Face(
                personName = person.name,
                contactId = person.id,
                size = 78.dp,
                slotNumber = slot,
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
