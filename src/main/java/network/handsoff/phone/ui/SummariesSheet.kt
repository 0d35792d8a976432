package network.handsoff.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import network.handsoff.phone.calls.EditionPage
import network.handsoff.phone.calls.EditionWords
import network.handsoff.phone.calls.Summaries
import network.handsoff.phone.calls.SummariesRow

/** The home card that opens the summaries: how many are new, and why they wait here. */
@Composable
internal fun SummariesCard(row: SummariesRow, onOpen: () -> Unit) {
    Card(Modifier.clickable(onClickLabel = EditionWords.TITLE, role = Role.Button, onClick = onOpen)) {
        Text(EditionWords.TITLE, style = HonType.head(19, FontWeight.Bold))
        Body(row.detail, size = 15)
        row.offLine?.let { Body(it, size = 14, color = HonColors.dim) }
    }
}

/**
 * The summaries over Home: the list, one opened edition, or the computer sign-in.
 * Back steps out of an edition or the computer page first; Done closes the sheet.
 */
@Composable
fun SummariesSheet(
    summaries: Summaries,
    notifications: Boolean,
    onEditionFailure: (callId: String, failure: String, words: String) -> Unit,
    onClose: () -> Unit,
    computer: @Composable () -> Unit,
    onEditionCleared: (callId: String, words: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val rows by summaries.rows.collectAsState()
    val openCallId by summaries.openCallId.collectAsState()
    var onComputer by remember { mutableStateOf(false) }
    val top: SummariesStop? = openCallId?.let { SummariesStop.Edition(it) }
        ?: if (onComputer) SummariesStop.Computer else null
    val back = {
        when {
            openCallId != null -> summaries.close()
            onComputer -> onComputer = false
            else -> onClose()
        }
    }
    // An open edition is ticked and revalidated while it shows.
    LaunchedEffect(openCallId) { if (openCallId != null) summaries.watch() }
    Dialog(onDismissRequest = back, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(HonColors.screen).systemBarsPadding()) {
            CallReturnBar(onClose)
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                if (top != null) {
                    TextButton(onClick = back) {
                        Icon(HonIcons.chevron, contentDescription = null, modifier = Modifier.rotate(180f), tint = HonColors.accent)
                        Text("Back", style = HonType.head(16, FontWeight.SemiBold, HonColors.accent))
                    }
                } else {
                    Text("")
                }
                TextButton(onClick = onClose) {
                    Text("Done", style = HonType.head(16, FontWeight.SemiBold, HonColors.accent))
                }
            }
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                when (top) {
                    null -> {
                        Text(EditionWords.TITLE, style = HonType.head(28, FontWeight.Black))
                        Body(EditionWords.INTRO, size = 15)
                        SummariesRow.of(rows, notifications)?.offLine?.let { Body(it, size = 14, color = HonColors.dim) }
                        if (summaries.canMarkAllRead) {
                            TextButton(onClick = { scope.launch { markAllSummariesRead(summaries) } }) {
                                Text(EditionWords.MARK_ALL_READ, style = HonType.head(15, FontWeight.Normal, HonColors.accent))
                            }
                        }
                        rows.forEach { row ->
                            Card(
                                Modifier.clickable(role = Role.Button) { scope.launch { openSummary(summaries, row.callId) } },
                                tint = if (row.read) null else HonColors.accent,
                            ) {
                                Text(
                                    EditionWords.row(row.with, row.startedAt),
                                    style = HonType.head(16, if (row.read) FontWeight.Normal else FontWeight.Bold),
                                )
                            }
                        }
                        SecondaryButton(EditionWords.ON_COMPUTER) { onComputer = true }
                    }
                    SummariesStop.Computer -> computer()
                    is SummariesStop.Edition -> EditionPane(summaries, top, onEditionFailure, onEditionCleared)
                }
            }
        }
    }
}

/** One opened edition, drawn in the locked WebView, or the line saying why it can't show. */
@Composable
private fun EditionPane(
    summaries: Summaries,
    top: SummariesStop.Edition,
    onEditionFailure: (callId: String, failure: String, words: String) -> Unit,
    onEditionCleared: (callId: String, words: String) -> Unit,
) {
    val ctx = LocalContext.current
    val page by summaries.page.collectAsState()
    val failed = (page as? EditionPage.Failed)?.line
    LaunchedEffect(failed) { reportFailureShown(failed, onEditionFailure, top, summaries) }
    DisposableEffect(failed) { SummariesSheetFailureDisposable(failed, ctx, onEditionCleared, top) }
    when (val p = page) {
        EditionPage.Loading -> Body(EditionWords.LOADING)
        is EditionPage.Shown -> {
            EditionWords.version(p.edition)?.let { Body(it, size = 14, color = HonColors.dim) }
            val guard = remember(p.edition) { EditionNavigationGuard() }
            AndroidView(
                factory = { context -> guard.create(context).also { guard.load(p.edition.html, it) } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 480.dp),
                onRelease = { guard.release(it) },
            )
        }
        is EditionPage.Withdrawn -> FailureCard(p.line)
        is EditionPage.Unconfirmed -> FailureCard(p.line)
        is EditionPage.Failed -> FailureCard(p.line)
    }
}
