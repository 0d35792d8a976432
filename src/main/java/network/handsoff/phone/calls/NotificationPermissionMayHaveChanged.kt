package network.handsoff.phone.calls

import androidx.core.app.NotificationManagerCompat

/**
 * Reports the current notification permission to the push registration.
 */
suspend fun notificationPermissionMayHaveChanged() {
    // The value is read fresh on each call, since the user can change the setting outside the app
    // at any time.
    Hon.push.alertIfChanged(
        NotificationManagerCompat.from(Hon.appContext).areNotificationsEnabled(),
    )
}
