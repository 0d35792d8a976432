/*
 * The launcher activity. It prepares Hon, reads pairing, device sign-in and computer sign-in codes
 * from the launch or new intent into Compose state, and hosts MainRoot. Each code waits in state
 * until MainRoot calls the callback that clears it. A resume counter makes MainRoot read
 * permissions and sign-in again.
 */
package network.handsoff.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import network.handsoff.phone.calls.DeviceSignIn
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.WebCode
import network.handsoff.phone.ui.HonTheme
import network.handsoff.phone.ui.MainRoot
import network.handsoff.phone.ui.edgeToEdgeDark

/**
 * The app's start: the launcher, and where honphone://pair, honphone://device and
 * honphone://web links land. MainRoot reads the rest of the intent's extras itself.
 */
class MainActivity : ComponentActivity() {

    /** Bumped on every resume, so MainRoot reads permissions and sign-in again. */
    private val resumeTick = mutableIntStateOf(0)
    /** A pairing or sign-in code from a link, until MainRoot takes it. */
    private val entryCode = mutableStateOf<String?>(null)
    /** A computer sign-in code from a link, until MainRoot takes it. */
    private val webCode = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets up the dark edge-to-edge window before any content is set.
        edgeToEdgeDark()
        // MainRoot reads Hon.identity on its first composition.
        Hon.init(applicationContext)
        // A restored activity already took its link.
        if (savedInstanceState == null) readLinks(intent)
        setContent {
            HonTheme {
                // Each code comes with a callback that clears it, so MainRoot takes a code once,
                // and a recomposition does not hand it over again.
                MainRoot(
                    resumeTick.intValue,
                    entryCode.value,
                    { entryCode.value = null },
                    webCode.value,
                    { webCode.value = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // MainRoot reads and removes extras through getIntent(), so it must see the newest one.
        setIntent(intent)
        readLinks(intent)
    }

    override fun onResume() {
        super.onResume()
        // Any change to this value recomposes MainRoot, including a return from the permission
        // screens.
        resumeTick.intValue++
    }

    private fun readLinks(intent: Intent) {
        val link = intent.dataString
        (DeviceSignIn.inviteCodeFromLink(intent.action, link) ?: DeviceSignIn.codeFromLink(intent.action, link))
            ?.let { entryCode.value = it }
        // Only a recognised computer sign-in link replaces the pending web code.
        WebCode.fromLink(intent.action, link)?.let { webCode.value = it }
    }
}
