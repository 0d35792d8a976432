package network.handsoff.phone

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * A snapshot of the gates that decide how reachable this phone is: power, keyguard, standby
 * bucket, notification and full-screen permissions, and the active network.
 */
object DeviceState {
    /**
     * Whether the full-screen call screen may launch over a locked screen. On API 34+ the
     * user can withdraw that per app, so this reads it from the system. Below 34 there is no
     * such gate: allowed.
     */
    fun fullScreenAllowed(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 34) {
            // Only reached on API 34+, where canUseFullScreenIntent exists.
            context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
        } else {
            // Below 34 no per-app withdrawal exists, so this is never false here.
            true
        }

    /**
     * The settings action where full-screen intents are re-granted — null below 34, where no
     * such page exists and [fullScreenAllowed] is therefore always true.
     */
    fun fullScreenSettingsAction(): String? =
        if (Build.VERSION.SDK_INT >= 34) Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT else null

    /** The settings intent for this app, or null below 34 where no such page exists. */
    fun fullScreenSettingsIntent(context: Context): Intent? =
        fullScreenSettingsAction()?.let { Intent(it, Uri.parse("package:${context.packageName}")) }

    /**
     * Reports how reachable the phone is now, as flat key/value pairs for a trace event.
     */
    fun snapshot(context: Context): Map<String, Any> {
        val power = context.getSystemService(PowerManager::class.java)
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        val usage = context.getSystemService(UsageStatsManager::class.java)
        val notifications = context.getSystemService(NotificationManager::class.java)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)

        // A missing active network yields null capabilities, which maps to "none".
        val network =
            connectivity.getNetworkCapabilities(connectivity.activeNetwork).let { caps ->
                when {
                    caps == null -> "none"
                    // Wi-Fi is checked before cellular, so a network carrying both reports "wifi".
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    else -> "other"
                }
            }

        return buildMap {
            put("screen_interactive", power.isInteractive)
            put("keyguard_locked", keyguard.isKeyguardLocked)
            put("device_idle_doze", power.isDeviceIdleMode)
            put("power_save", power.isPowerSaveMode)
            put("ignoring_battery_optimizations", power.isIgnoringBatteryOptimizations(context.packageName))
            // The raw bucket integer is stored as a name so the trace stays readable.
            put("standby_bucket", StandbyBucket.name(usage.appStandbyBucket))
            put("notifications_enabled", notifications.areNotificationsEnabled())
            put("full_screen_allowed", fullScreenAllowed(context))
            put("network", network)
        }
    }
}
