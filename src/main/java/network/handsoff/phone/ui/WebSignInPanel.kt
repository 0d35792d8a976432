package network.handsoff.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.WebSignIn
import network.handsoff.phone.calls.WebSignInWords

/** The web sign-in sheet a honphone://web link opens over Home. */
@Composable
fun WebSignInSheet(content: @Composable () -> Unit, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(HonColors.screen).systemBarsPadding()) {
            CallReturnBar(onClose)
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) {
                Text("Done", style = HonType.head(16, FontWeight.SemiBold, HonColors.accent))
            }
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
                content()
            }
        }
    }
}

/**
 * Signing a computer in with this account, with [code] from a link when there is one.
 * A refused code with a fix is reported while it shows, and cleared once it goes.
 */
@Composable
fun WebSignInPanel(
    code: String?,
    onFailure: (failure: String, words: String) -> Unit,
    onCleared: (words: String) -> Unit,
) {
    val ctx = LocalContext.current
    val signIn = Hon.webSignIn
    val step by signIn.step.collectAsState()
    val refused = step as? WebSignIn.Step.Refused
    LaunchedEffect(refused) {
        refused?.line?.takeIf { it.fix != null }?.let { onFailure(WebSignInWords.failure(it), it.text) }
    }
    DisposableEffect(refused) {
        refused?.let { WebSignInRefusedDisposable(it, ctx, onCleared) } ?: onDispose {}
    }
    // Leaving the panel forgets a code being asked about.
    DisposableEffect(signIn) { WebSignInDisposable(signIn) }
    WebSignInContent(signIn, { raw -> signIn.open(raw) }, code, onCancel = { signIn.notMe() })
}

/** The code step and the list of signed-in browsers. */
@Composable
internal fun WebSignInContent(
    signIn: WebSignIn,
    onSignIn: suspend (String) -> Unit,
    code: String? = null,
    onCancel: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val step by signIn.step.collectAsState()
    val browsers by signIn.browsers.collectAsState()
    val complete by signIn.browsersComplete.collectAsState()
    val answer by signIn.browsersAnswer.collectAsState()
    val typed = remember { mutableStateOf(code ?: "") }
    // A code brought by a link is looked up at once.
    LaunchedEffect(code) { code?.let { onSignIn(it) } }
    LaunchedEffect(signIn) { signIn.refreshBrowsers() }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(WebSignInWords.TITLE, style = HonType.head(28, FontWeight.Black))
        Body(WebSignInWords.HOW_TO, size = 15)
        when (val s = step) {
            WebSignIn.Step.Entering, is WebSignIn.Step.Refused -> Card {
                (s as? WebSignIn.Step.Refused)?.let { FailureCard(it.line) }
                Field(
                    WebSignInWords.CODE_FIELD,
                    typed.value,
                    { typed.value = it },
                    keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false),
                )
                PrimaryButton(WebSignInWords.NEXT, enabled = typed.value.isNotBlank()) {
                    scope.launch { openWebSignInFirst(signIn, typed) }
                }
            }
            is WebSignIn.Step.Looking, is WebSignIn.Step.Approving -> CircularProgressIndicator(color = HonColors.accent)
            is WebSignIn.Step.Asking -> Card {
                Text(WebSignInWords.question(s.who), style = HonType.head(19, FontWeight.Bold))
                Body(WebSignInWords.detail(s.who), size = 15)
                Body(WebSignInWords.WARNING, size = 14, color = HonColors.dim)
                PrimaryButton(WebSignInWords.APPROVE) { scope.launch { approveSignIn(signIn, s) } }
                SecondaryButton(WebSignInWords.NOT_ME) { scope.launch { onCancel() } }
            }
            is WebSignIn.Step.Approved -> Card { Body(WebSignInWords.approved(s.who), color = HonColors.ink) }
        }
        Text(WebSignInWords.BROWSERS_TITLE, style = HonType.head(19, FontWeight.Bold))
        WebSignInWords.listNote(browsers.size, complete, answer)?.let { Body(it, size = 14, color = HonColors.dim) }
        browsers.forEach { browser ->
            Card {
                Body(WebSignInWords.browser(browser), color = HonColors.ink)
                SecondaryButton(WebSignInWords.END) { scope.launch { endSignIn(signIn, browser) } }
            }
        }
    }
}
