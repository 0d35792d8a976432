package network.handsoff.phone.calls

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.core.content.ContextCompat
import network.handsoff.phone.RingService

/** System calls the call surface delegates to — one place, not repeated in every composable. */
object CallControls {
    fun dial(
        context: Context,
        person: Person,
        agreementReceipt: String? = null,
        fingerAtMs: Long? = null,
    ) {
        // A previous call that is already over is cleared before this one starts.
        LiveCalls.current.value?.takeIf { it.isOver() }?.let { LiveCalls.set(null) }
        // Runs even when the previous call is still live, so an old notice never carries over to
        // the new dial.
        LiveCalls.clearNotice()
        // Starts the service in the foreground because dialing can begin while the app is not
        // visible.
        ContextCompat.startForegroundService(
            context,
            RingService.dialIntent(context, person.id, person.name, agreementReceipt, fingerAtMs),
        )
    }

    fun answer(context: Context): ComponentName? =
        context.startService(
            Intent(context, RingService::class.java).setAction("network.handsoff.phone.ANSWER"),
        )

    fun decline(context: Context): ComponentName? =
        context.startService(
            Intent(context, RingService::class.java).setAction("network.handsoff.phone.DECLINE"),
        )

    fun end(context: Context): ComponentName? =
        context.startService(
            Intent(context, RingService::class.java).setAction("network.handsoff.phone.END"),
        )

    /** Pick the call back up. */
    fun resume(context: Context): ComponentName? =
        context.startService(
            Intent(context, RingService::class.java).setAction("network.handsoff.phone.RESUME"),
        )

    fun setMuted(
        context: Context,
        muted: Boolean,
    ) {
        // The live call records the request first, so its state follows the mute even if the
        // system flag is changed later.
        LiveCalls.current.value?.muteRequested(muted)
        // This is a device-wide microphone mute, so isMuted reads the same flag and agrees with
        // every other app.
        context.getSystemService(AudioManager::class.java).isMicrophoneMute = muted
    }

    fun isMuted(context: Context) = context.getSystemService(AudioManager::class.java).isMicrophoneMute

    /** Speaker if on, earpiece if off. */
    fun setSpeaker(
        context: Context,
        on: Boolean,
    ) {
        // Routing goes through the service rather than AudioManager, so the route stays with the
        // call the service owns.
        context.startService(
            Intent(context, RingService::class.java)
                .setAction("network.handsoff.phone.ROUTE")
                .putExtra("route", if (on) "speaker" else "earpiece"),
        )
    }

    /** Flush the controlled recording. Returns false when there is no live call to keep one open. */
    fun stopRecording(): Boolean {
        // Reads the value once, so a call cleared between the check and the stop cannot be used.
        val current = LiveCalls.current.value
        return if (current != null) {
            current.stopRecording()
            true
        } else {
            false
        }
    }
}
