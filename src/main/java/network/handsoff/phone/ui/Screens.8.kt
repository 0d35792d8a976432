package network.handsoff.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import network.handsoff.phone.calls.ConsentWords

// ---------------- Settings ----------------

@Composable
fun SettingsContent(
    consentSheet: ConsentWords.Sheet?,
    onBack: () -> Unit,
    onSignOut: () -> Unit,
    sessionIssue: String? = null,
    signOutEnabled: Boolean = true,
    handleSystemBack: Boolean = true,
) {
    // The page lives only in remember, so leaving the composition resets Settings to the list.
    var page by remember { mutableStateOf(SettingsPage.LIST) }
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
