package network.handsoff.phone.calls

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.launch
import network.handsoff.phone.record.UploadScheduler

/**
 * When a network becomes available, kicks the uploads, retries the ring
 * registration and sends whatever was left waiting.
 */
class WatchConnectionCallback(private val app: Context) :
    ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // The ring retry runs first and directly; the two sends run concurrently in the shared
        // scope.
        Hon.retryRingNow(app)
        Hon.scope.launch { Hon.sendWaitingSupport() }
        Hon.scope.launch { Hon.sendWaitingCutoffs() }
        Hon.wakeCrashReports()
        // A network change is also used as a cue to re-report notification permission.
        Hon.notificationPermissionMayHaveChanged()
        UploadScheduler.kick(app)
    }
}
