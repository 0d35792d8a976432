/*
 * Shows a universal consent sheet for a group of people and lets the user agree or defer. The
 * composable asks ConsentWords for the shown owner, all owners and the sheet text, and draws
 * nothing if the owner or the sheet is null. Both buttons run through perform, which turns
 * failures into an on-screen message.
 */
package network.handsoff.phone.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import network.handsoff.phone.calls.ConsentWords
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.calls.Me
import network.handsoff.phone.calls.Person

@Composable
fun UniversalConsentContent(
    people: List<Person>,
    me: Me,
    including: Person? = null,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val consentFlow = remember(me.id) { Hon.consent }
    val consentStore = consentFlow.store
    var revision by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Entries sharing an id are dropped, so an including person already in people appears once.
    val candidates = (people + listOfNotNull(including)).distinctBy { it.id }
    val archive = consentStore.archive
    val owner = ConsentWords.universalOwner(me.asPerson(), candidates, archive) ?: return
    val owners = ConsentWords.universalOwners(me.asPerson(), candidates, archive)
        .map { it.id }.toSet()
    // Read once per owner and kept across recompositions, so the version confirmed is the one the
    // sheet was built from.
    val version = remember(owner) {
        consentStore.universalTargetVersion
    }
    val sheet = ConsentWords.universalSheet(version, owner) ?: return
    // Keyed on every captured value, so the callback is rebuilt instead of holding stale inputs.
    val onConfirm: () -> Unit = remember(scope, consentFlow, people, me, version, owners, including, owner, onDone) {
        {
            perform(scope, { busy }, { busy = it }, { revision++ }, { error = it }) {
                consentFlow.agreeUniversally(people, me, version, owners, including, restoreEveryone = false, shownOwner = owner)
                // The screen only closes if the current identity still has me's id; a null
                // identity or a different user leaves it open.
                val current = Hon.identity.me()
                if (current?.id == me.id) {
                    LiveCalls.clearNotice()
                    onDone()
                }
            }
        }
    }
    val onDecline: () -> Unit = remember(scope, consentStore, onDone) {
        {
            perform(scope, { busy }, { busy = it }, { revision++ }, { error = it }) {
                consentStore.deferUniversal()
                onDone()
            }
        }
    }
    ConsentContent(sheet, onConfirm, onDecline, enabled = !busy)
    if (consentStore.recordingElsewhere) {
        Text(
            "Recording is set on your other device.",
            color = HonColors.ink
        )
    }
    error?.let { Text(it, color = HonColors.ink) }
}

// Runs one action at a time; a failure shows its message instead of throwing.
private fun perform(
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    bumpRevision: () -> Unit,
    setError: (String?) -> Unit,
    action: suspend () -> Unit
) {
    // A second tap during a running action is ignored.
    if (isBusy()) return
    setBusy(true)
    scope.launchNow {
        try {
            action()
            // The revision only advances after the action completes without throwing.
            bumpRevision()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only an IllegalStateException's message is shown. Any other exception, or a null
            // message, gets the generic text.
            setError((error as? IllegalStateException)?.message ?: "Couldn't save your choice. Please try again.")
        } finally {
            // Runs on every path, including cancellation, so the buttons are enabled again.
            setBusy(false)
        }
    }
}
