package network.handsoff.phone.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.core.Line

/**
 * Make a fresh invite link and open the Android share sheet with it.
 *
 * [ctx] starts the share sheet. A failure is left in [inviteFailure].
 */
suspend fun shareInviteLink(
    ctx: Context,
    makingInvite: MutableState<Boolean>,
    inviteFailure: MutableState<Line?>,
) {
    makingInvite.value = true
    try {
        // Who was signed in when the link was asked for.
        val signedInId = Hon.identity.me()?.id
        val link = Hon.client.invite()
        // Sign-out or switch while the request was away: the link is dropped.
        if (Hon.identity.me()?.id != signedInId || !Hon.identity.signedIn) return

        // An earlier failure is cleared only once a link arrived and the same person is still
        // signed in.
        inviteFailure.value = null
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, link),
                null,
            )
        )
    } catch (nope: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends; the Exception catch below would
        // otherwise swallow it and show an invite error.
        throw nope
    } catch (e: Exception) {
        inviteFailure.value = Line(
            "Couldn't make an invite",
            "Your phone may be offline, or HON isn't answering.",
            "Contact HON support",
        )
    } finally {
        // Runs on every path, including the early return and cancellation, so the busy flag never
        // stays set.
        makingInvite.value = false
    }
}
