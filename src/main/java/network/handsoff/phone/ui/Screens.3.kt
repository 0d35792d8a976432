package network.handsoff.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import network.handsoff.phone.calls.DeviceSignIn
import network.handsoff.phone.core.Line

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
                    label = "Your name",
                    value = s.name,
                    onValue = onName,
                    keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    enabled = !s.working,
                )
            }
            // Capitalization and autocorrect are off so the code reaches onCode exactly as typed.
            Field(
                label = "Invite or sign-in code",
                value = s.code,
                onValue = onCode,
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
    Card(containerColor = HonColors.bad) {
        Text(line.text, style = HonType.head(19, FontWeight.Black))
        line.detail?.let { Body(it, size = 15) }
        // The button appears only when the line carries an action label, and is disabled while
        // that action is busy.
        line.action?.let { action ->
            PrimaryButton(action, Modifier.padding(top = 4.dp), enabled = !actionBusy, onClick = onAction)
        }
    }
}
