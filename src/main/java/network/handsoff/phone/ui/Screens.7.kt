package network.handsoff.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import network.handsoff.phone.calls.ConsentWords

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
    Card(accent = HonColors.bad) {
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
    agreement: ConsentWords.Sheet,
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
        onDismissRequest = { settingsContentLambda3(onDone, page) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        settingsContentLambda4(onDone, error, canSignOut, onSignOut, agreement, page)
    }
}
