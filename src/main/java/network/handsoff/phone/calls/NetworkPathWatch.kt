package network.handsoff.phone.calls

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo

/**
 * Watches the device's **default network** and reports each change to [path].
 *
 * Registering and unregistering the callback are best-effort: a `RuntimeException` from either is swallowed.
 */
class NetworkPathWatch(
    context: Context,
    private val path: NetworkPathTrace,
) : PathWatcher {

    private val cm = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)

    private var callback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    override fun start() {
        // A second start while a callback is registered is a no-op, and a device without a
        // ConnectivityManager never watches.
        if (callback != null || cm == null) return
        val fresh = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) = path.changed(facts(caps), network)

            override fun onLost(network: Network) = path.lost(network)
        }
        try {
            cm.registerDefaultNetworkCallback(fresh)
            // Stored only after registration succeeds, so a rejected registration lets a later
            // start try again.
            callback = fresh
        } catch (_: RuntimeException) {
            // Best-effort: a rejected registration leaves the watch off.
        }
    }

    @Synchronized
    override fun stop() {
        val current = callback ?: return
        // Cleared before unregistering, so even a failed unregister leaves the watch off and start
        // can register anew.
        callback = null
        try {
            cm?.unregisterNetworkCallback(current)
        } catch (_: RuntimeException) {
            // As above.
        }
    }

    private fun facts(caps: NetworkCapabilities): NetworkFacts {
        // Wi-Fi is checked first, so a network reporting several transports is reported as Wi-Fi.
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
            else -> "other"
        }
        // Wi-Fi radio facts only when the default network is Wi-Fi and reports a WifiInfo.
        val wifi = if (transport == "wifi") caps.transportInfo as? WifiInfo else null
        val rssi = wifi?.rssi
        val link = wifi?.linkSpeed
        // A frequency outside the known bands gives a null band.
        val band = wifi?.frequency?.let(NetworkTrace::band)
        return NetworkFacts(
            transport = transport,
            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            wifiRssi = rssi,
            wifiLinkMbps = link,
            wifiBandGhz = band,
        )
    }
}
