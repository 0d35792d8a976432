package network.handsoff.phone

import android.app.NotificationManager

/**
 * The "you missed a call" notification channels, versioned together — NOT one constant.
 *
 * Android fixes a channel's importance when the channel is first created, so each
 * importance level gets its own id.
 */
object NoticeChannels {
    /**
     * Changing importance or vibration needs a new id, and the old id is added to retired; an
     * existing channel keeps its first settings.
     */
    val missed: ChannelSpec = ChannelSpec(
        id = "missed_v2",
        name = "Missed calls",
        description = "Calls that could not reach this phone",
        importance = NotificationManager.IMPORTANCE_HIGH,
        shouldVibrate = true,
    )

    /** For notices while the call is already on screen. */
    val quiet: ChannelSpec = ChannelSpec(
        id = "notice_v1",
        name = "Missed calls (quiet)",
        description = "Notices that arrive without a sound",
        importance = NotificationManager.IMPORTANCE_LOW,
        shouldVibrate = false,
    )

    /** Channel ids no longer posted to. */
    val retired: List<String> = listOf("missed_v1")

    /** Quiet while the call is on screen, otherwise the high-importance channel. */
    fun forRemote(callOnScreen: Boolean): ChannelSpec = if (callOnScreen) quiet else missed

    /** Channel for notices this phone posts itself: always the quiet one. */
    fun forLocal(): ChannelSpec = quiet

    /**
     * The call is on screen while the session is present and not over, OR while the
     * service has a current call.
     */
    fun callOnScreen(sessionPresent: Boolean, sessionOver: Boolean, serviceHasCall: Boolean): Boolean =
        (sessionPresent && !sessionOver) || serviceHasCall
}
