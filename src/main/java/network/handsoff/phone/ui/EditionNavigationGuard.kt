package network.handsoff.phone.ui

import android.content.Context
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.graphics.toArgb
import java.io.ByteArrayInputStream
import network.handsoff.phone.calls.EditionWebPolicy
import network.handsoff.phone.calls.EditionWebPolicy.Verdict

/**
 * The edition WebView's navigation and load bookkeeping and its settings lock. Every
 * navigation and request decision goes through [EditionWebPolicy], and refused URLs are
 * collected in [refused].
 */
class EditionNavigationGuard {
    /** Set by [expectLoad]; admits the one expected top-level load, then clears. */
    private var expectingLoad = false

    /** The HTML as last loaded; null after [release]. */
    var shown: String? = null
        private set

    /** URLs refused so far, kept in-process only. */
    val refused: MutableList<String> = mutableListOf()

    /** Decides `shouldOverrideUrlLoading`. Every cancellation lands in [refused]. */
    fun cancelsNavigation(url: String, mainFrame: Boolean): Boolean {
        val verdict = EditionWebPolicy.decide(url, mainFrame, expectingLoad)
        // An allowed in-document fragment jump leaves the expectation in place for the real load.
        if (verdict == Verdict.ALLOW && !url.contains('#')) {
            // One allowed load per expect; an in-document fragment jump does not consume it.
            expectingLoad = false
        }
        // Only CANCEL verdicts are recorded and returned as true.
        if (verdict == Verdict.CANCEL) refused += url
        return verdict == Verdict.CANCEL
    }

    /** Decides intercepted requests. Every refusal lands in [refused]. */
    fun refusesRequest(url: String): Boolean {
        // This local shadows the property, which is why the list is reached through this.refused.
        val refused = EditionWebPolicy.refusesRequest(url)
        if (refused) this.refused += url
        return refused
    }

    /**
     * Builds the edition WebView, with its settings locked through [EditionWebPolicy.lock]
     * and the [WebViewClient] installed at creation.
     */
    fun create(context: Context): WebView = WebView(context).apply {
        // Settings are locked before the client is installed and before any load.
        settings.let(::WebSettingsLock).let(EditionWebPolicy::lock)
        setBackgroundColor(HonColors.Screen.toArgb())
        setHapticFeedbackEnabled(false)
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                cancelsNavigation(request.url.toString(), request.isForMainFrame)

            // Refused requests get an empty 403 reply instead of reaching the network.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                if (refusesRequest(request.url.toString())) {
                    WebResourceResponse(
                        "text/plain",
                        "utf-8",
                        403,
                        "Blocked",
                        emptyMap<String, String>(),
                        ByteArrayInputStream(ByteArray(0)),
                    )
                } else {
                    // Null lets the WebView handle the request as usual.
                    null
                }

            // A dead render process is handled here, by detaching and destroying the view, so the
            // app keeps running.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                return true
            }
        }
    }

    /** Records [html] as shown and admits its one top-level load. */
    fun expectLoad(html: String) {
        shown = html
        expectingLoad = true
    }

    /** Expects [html], wraps it through [EditionWebPolicy.locked], and loads it with no base URL. */
    fun load(html: String, view: WebView) {
        // Set first, so the load started below is already expected.
        expectLoad(html)
        view.loadDataWithBaseURL(null, EditionWebPolicy.locked(html), "text/html", "UTF-8", null)
    }

    /** Stops loading, drops history and cache, and destroys the view. */
    fun release(view: WebView) {
        // destroy() comes last, because the view must not be used after it.
        view.stopLoading()
        view.clearHistory()
        view.clearCache(true)
        view.destroy()
        shown = null
    }
}
