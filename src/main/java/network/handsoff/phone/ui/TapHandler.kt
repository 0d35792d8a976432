/*
 * Creates the per-person tap callback: the dial state, mic-permission launcher and scope are
 * captured once, and each tap forwards them with the tapped Person to tapped.
 */
package network.handsoff.phone.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import network.handsoff.phone.calls.Me
import network.handsoff.phone.calls.Person

internal fun tapHandler(me: Me, ctx: Context, micForDial: ManagedActivityResultLauncher<String, Boolean>, pendingDial: MutableState<Person?>, pendingDialFinger: MutableState<Long?>, scope: CoroutineScope, dialStarting: MutableState<Boolean>, keepHomeForDial: MutableState<Boolean>): (Person) -> Unit = { person -> tapped(me, ctx, micForDial, pendingDial, pendingDialFinger, scope, dialStarting, keepHomeForDial, person) }
