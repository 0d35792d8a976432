package network.handsoff.phone.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import network.handsoff.phone.calls.Me
import network.handsoff.phone.calls.Person

/**
 * A row tap, handed on to [tapped] together with the dial state it works on.
 */
fun tapDialPerson(
    me: Me,
    ctx: Context,
    micForDial: ManagedActivityResultLauncher<String, Boolean>,
    pendingDial: MutableState<Person?>,
    pendingDialFinger: MutableState<Long?>,
    scope: CoroutineScope,
    dialStarting: MutableState<Boolean>,
    keepHomeForDial: MutableState<Boolean>,
): (Person) -> Unit = { who ->
    tapped(me, ctx, micForDial, pendingDial, pendingDialFinger, scope, dialStarting, keepHomeForDial, who)
}
