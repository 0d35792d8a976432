/*
 * Builds and posts every notice of the app. ring and ongoing return call-style notices for
 * RingService to show, while the show functions post their notices directly through post. Tapping
 * a call notice opens CallActivity, tapping any other notice opens MainActivity with an extra that
 * says what to show, and the buttons go to RingService as actions. Each posted notice is keyed by
 * a tag and an id, so posting the same key again replaces the earlier notice.
 */
package network.handsoff.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import network.handsoff.phone.calls.AgreementNotice
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.calls.LocalMissedNotice
import network.handsoff.phone.calls.SummaryTap
import network.handsoff.phone.ui.RecentsNotice

/**
 * Every notice the app posts, on the channels [NoticeChannels] defines: the ring and the call in
 * progress (the [RingService] foreground notice), missed calls, summaries and the agreement notice.
 */
object Notifications {
    /** The id of [RingService]'s foreground notice. */
    const val CALL_ID = 1

    /** Creates the missed-call channels and deletes the retired ones. */
    fun ensureMissedChannel(context: Context) {
        // Channels are created on every call, and creating a channel that already exists does no
        // harm.
        val nm = context.getSystemService(NotificationManager::class.java)
        for (spec in listOf(NoticeChannels.missed, NoticeChannels.quiet)) {
            nm.createNotificationChannel(
                NotificationChannel(spec.id, spec.name, spec.importance).apply {
                    description = spec.description
                    enableVibration(spec.shouldVibrate)
                },
            )
        }
        // Retired channels are deleted on every call, so they stay gone.
        NoticeChannels.retired.forEach(nm::deleteNotificationChannel)
    }

    /** Makes sure every channel exists; called again when the permission may have changed. */
    fun ensure(context: Context) = ensureMissedChannel(context)

    /**
     * The ring: a call notice on the high channel whose full-screen intent opens the call screen;
     * its answer and decline buttons go to [RingService].
     */
    fun ring(context: Context, name: String): Notification =
        call(context, NoticeChannels.missed, name, false)
            .setFullScreenIntent(screen(context, name, false), true)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    Person.Builder().setName(name).build(),
                    service(context, "network.handsoff.phone.DECLINE"),
                    service(context, "network.handsoff.phone.ANSWER"),
                ),
            )
            .build()

    /** The call in progress, quiet; its hang-up button ends the call. */
    fun ongoing(context: Context, name: String): Notification =
        call(context, NoticeChannels.quiet, name, true)
            .setStyle(
                NotificationCompat.CallStyle.forOngoingCall(
                    Person.Builder().setName(name).build(),
                    service(context, "network.handsoff.phone.END"),
                ),
            )
            .build()

    /** A call refused for Do Not Disturb, told once a person is known. False when it can't show. */
    fun showFocusNotice(context: Context, notice: LocalMissedNotice): Boolean {
        // The notice is posted even when notifications are off. The return value only reports
        // whether it can be seen.
        post(context, "missed-${notice.callId}", NoticeChannels.forLocal(), "Missed call from ${notice.name}",
            "Do Not Disturb was on.", home(context).putExtra(RecentsNotice.EXTRA, true))
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** A "missed" push: quiet while a call is on screen; tapping it opens the recent calls. */
    fun showMissed(context: Context, callId: String?, title: String?, body: String?) {
        val session = LiveCalls.current.value
        // The call counts as on screen from the live session, whether it is over, and whether
        // RingService holds a call. This picks the quieter channel for a missed push.
        val onScreen = NoticeChannels.callOnScreen(session != null, session?.isOver() == true, RingService.hasCall())
        // A missing call id gives the tag "missed-". A missing title falls back to "Missed call".
        post(context, "missed-${callId.orEmpty()}", NoticeChannels.forRemote(onScreen), title ?: "Missed call",
            body, home(context).putExtra(RecentsNotice.EXTRA, true))
    }

    /** A call summary, keyed by its call id; tapping it opens that summary. */
    fun showSummary(context: Context, notice: SummaryNotice) {
        // The notice's own tag and id, so another summary for the same call replaces this one.
        post(context, notice.notificationTag, NoticeChannels.forLocal(), notice.title, notice.body,
            home(context).putExtra(SummaryTap.EXTRA, notice.callId), notice.notificationId)
    }

    /** The recording agreement is needed before calling; tapping it opens the agreement. */
    fun showAgreementRequired(context: Context, line: String) {
        // The tag comes from the current call's id, empty when no call is live.
        post(context, AgreementNotice.tag(LiveCalls.current.value?.callId.orEmpty()), NoticeChannels.forLocal(),
            "HON Phone", line, home(context).putExtra(AgreementNotice.EXTRA, true))
    }

    /**
     * Every call notice is ongoing. Only the ongoing one alerts once, so a ring notice posted
     * again can alert again.
     */
    private fun call(context: Context, spec: ChannelSpec, name: String, ongoing: Boolean) =
        NotificationCompat.Builder(context, spec.id)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(name)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(ongoing)
            .setContentIntent(screen(context, name, ongoing))

    private fun post(context: Context, tag: String, spec: ChannelSpec, title: String, body: String?, tap: Intent, id: Int = 0) {
        // The request code comes from the tag's hash, so different tags normally get separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        val open = PendingIntent.getActivity(context, tag.hashCode(), tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notice = NotificationCompat.Builder(context, spec.id)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // The same tag and id replace an earlier notice. Most posts use id 0.
        context.getSystemService(NotificationManager::class.java).notify(tag, id, notice)
    }

    private fun home(context: Context) =
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /**
     * Request codes 0 for the ring and 1 for the ongoing call keep the two screen intents apart,
     * and FLAG_UPDATE_CURRENT refreshes the caller name.
     */
    private fun screen(context: Context, name: String, ongoing: Boolean): PendingIntent =
        PendingIntent.getActivity(
            context, if (ongoing) 1 else 0,
            Intent(context, CallActivity::class.java)
                .putExtra(CallActivity.EXTRA_CALLER, name)
                .putExtra(CallActivity.EXTRA_ONGOING, ongoing)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * The request code comes from the action's hash, so the answer, decline and end intents do not
     * replace each other.
     */
    private fun service(context: Context, action: String): PendingIntent =
        PendingIntent.getService(context, action.hashCode(), Intent(context, RingService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE)
}
