package network.handsoff.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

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
                label = "Enter an invite code",
                value = s.code,
                onChange = onCode,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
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
