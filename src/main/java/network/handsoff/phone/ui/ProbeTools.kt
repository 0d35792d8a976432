/*
 * Renders a collapsible developer section whose expanded state survives recreation via
 * rememberSaveable, while the state inside the expanded branch is discarded whenever it collapses.
 * When expanded, it builds a plain-text read-out from Probe, NotificationManagerCompat,
 * DeviceState and SystemState, and offers two actions. One stores an edited probe server URL and
 * starts a token refresh. The other copies a separate diagnostics payload from Probe to the system
 * clipboard.
 */
package network.handsoff.phone.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import network.handsoff.phone.DeviceState
import network.handsoff.phone.Probe

/**
 * Developer probe instruments (token and permission read-out, probe server URL, copy diagnostics),
 * folded behind one collapsed "Probe tools" row. Expand to reach them. The read-out is recomputed
 * when the tools are toggled or when [resumeTick] changes.
 */
@Composable
fun ProbeTools(resumeTick: Int) {
    val context = LocalContext.current
    // Starts collapsed, and rememberSaveable keeps the choice across activity recreation such as
    // rotation.
    var showTools by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Collapsed row: the one tap that reveals the developer probe instruments.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(
                    role = Role.Button,
                    onClickLabel = if (showTools) "Hide probe tools" else "Show probe tools",
                ) { showTools = !showTools }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Kicker("Probe tools", Modifier.weight(1f))
            Text(
                if (showTools) "Hide" else "Show",
                style = HonType.head(14, FontWeight.SemiBold, HonColors.dim),
            )
        }
        // Everything remembered in this branch leaves composition on collapse, so re-expanding
        // reseeds serverUrl from Probe.serverUrl() and drops any unsaved edits.
        if (showTools) {
            // Editable server URL, seeded from the saved one.
            var serverUrl by remember { mutableStateOf(Probe.serverUrl()) }
            // One mono read-out block; each status reads "allowed" or "NOT allowed".
            val diagnostics = remember(showTools, resumeTick) {
                // Inside this branch showTools is always true, so during one expansion only a
                // change of resumeTick rebuilds the text. For example, resumeTick moving from 3 to
                // 4 re-reads all five lines, including a newly granted microphone permission.
                buildString {
                    appendLine("FCM token: ${Probe.tokenState()}")
                    appendLine("Notifications: ${yesNo(NotificationManagerCompat.from(context).areNotificationsEnabled())}")
                    appendLine("Full-screen over the lock screen: ${yesNo(DeviceState.fullScreenAllowed(context))}")
                    appendLine("Microphone: ${yesNo(SystemState.granted(context, Manifest.permission.RECORD_AUDIO))}")
                    appendLine("Bluetooth connect: ${yesNo(SystemState.granted(context, Manifest.permission.BLUETOOTH_CONNECT))}")
                }
            }
            Card {
                // trim() removes the trailing newline left by the last appendLine, so the block
                // ends on the Bluetooth line.
                Text(diagnostics.trim(), style = HonType.mono(12, color = HonColors.ink2))
                Body("Probe server URL", size = 13, color = HonColors.dim)
                Field("http://host:port", serverUrl, onValueChange = { serverUrl = it })
                SecondaryButton(label = "Save URL and send token") {
                    // The edited text is stored first, and the refresh is then started with the
                    // application context rather than the composable's context.
                    Probe.setServerUrl(serverUrl)
                    Probe.refreshToken(context.applicationContext)
                }
                SecondaryButton(label = "Copy diagnostics") {
                    // The copied payload comes from Probe.diagnostics, not from the read-out shown
                    // above, so the two texts can differ.
                    val payload = Probe.diagnostics(context)
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard.setPrimaryClip(ClipData.newPlainText("HON P1 diagnostics", payload))
                    Toast.makeText(context, "Diagnostics copied", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/**
 * Gives the shared wording for every permission line, so each status reads either "allowed" or
 * "NOT allowed".
 */
private fun yesNo(on: Boolean): String = if (on) "allowed" else "NOT allowed"
