package network.handsoff.phone.ui

import android.webkit.WebSettings
import network.handsoff.phone.calls.EditionWebPolicy

/** Hands [EditionWebPolicy.lock] the edition WebView's settings. */
class WebSettingsLock(private val settings: WebSettings) : EditionWebPolicy.Lockable {
    override fun javaScript(on: Boolean) { settings.javaScriptEnabled = on }
    override fun windowsFromScript(on: Boolean) { settings.javaScriptCanOpenWindowsAutomatically = on }
    override fun multipleWindows(on: Boolean) { settings.setSupportMultipleWindows(on) }
    override fun domStorage(on: Boolean) { settings.domStorageEnabled = on }
    override fun fileAccess(on: Boolean) { settings.allowFileAccess = on }
    override fun contentAccess(on: Boolean) { settings.allowContentAccess = on }
    override fun networkBlocked(blocked: Boolean) { settings.blockNetworkLoads = blocked }
    override fun cache(on: Boolean) { settings.cacheMode = if (on) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_NO_CACHE }
    override fun geolocation(on: Boolean) { settings.setGeolocationEnabled(on) }
    override fun mediaNeedsGesture(required: Boolean) { settings.mediaPlaybackRequiresUserGesture = required }
}
