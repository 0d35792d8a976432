/*
 * Keeps an edition's HTML in an offline page. Navigation, subresource requests and the page markup
 * are each checked or changed here, while the host's view settings are switched off through
 * Lockable. decide admits only main-frame about:blank loads. refusesRequest lets through only data
 * and about URLs. locked adds a Content-Security-Policy meta tag that permits inline styles and
 * data: images and fonts, and nothing else.
 */
package network.handsoff.phone.calls

import java.util.Locale

object EditionWebPolicy {
    enum class Verdict { ALLOW, CANCEL }

    const val POLICY: String =
        "default-src 'none'; style-src 'unsafe-inline'; img-src data:; font-src data:; " +
            "form-action 'none'; base-uri 'none'"

    private val HEAD_TAG = Regex("<head(?=[\\s>/])", RegexOption.IGNORE_CASE)

    /**
     * For example, about:blank#x is allowed, about:blank is allowed only while expectingLoad is
     * set, and about:blank?x is cancelled because the part before '#' must match exactly.
     */
    fun decide(url: String?, mainFrame: Boolean, expectingLoad: Boolean): Verdict {
        if (!mainFrame || url == null) return Verdict.CANCEL
        // Without a colon the scheme is empty, so a URL that has no scheme is cancelled.
        val scheme = url.substringBefore(':', "").lowercase(Locale.ROOT)
        return when {
            scheme != "about" -> Verdict.CANCEL
            url.split('#', limit = 2).first().lowercase(Locale.ROOT) != "about:blank" -> Verdict.CANCEL
            "#" in url -> Verdict.ALLOW
            expectingLoad -> Verdict.ALLOW
            else -> Verdict.CANCEL
        }
    }

    interface Lockable {
        fun javaScript(on: Boolean)
        fun windowsFromScript(on: Boolean)
        fun multipleWindows(on: Boolean)
        fun domStorage(on: Boolean)
        fun fileAccess(on: Boolean)
        fun contentAccess(on: Boolean)
        fun networkBlocked(blocked: Boolean)
        fun cache(on: Boolean)
        fun geolocation(on: Boolean)
        fun mediaNeedsGesture(required: Boolean)
    }

    fun lock(lockable: Lockable) {
        lockable.javaScript(false)
        lockable.windowsFromScript(false)
        lockable.multipleWindows(false)
        lockable.domStorage(false)
        lockable.fileAccess(false)
        lockable.contentAccess(false)
        lockable.networkBlocked(true)
        lockable.cache(false)
        lockable.geolocation(false)
        lockable.mediaNeedsGesture(true)
    }

    /**
     * A null URL gives a null scheme, so it is refused too.
     */
    fun refusesRequest(url: String?): Boolean {
        val scheme = url?.substringBefore(':', "")?.lowercase(Locale.ROOT)
        return scheme != "data" && scheme != "about"
    }

    fun locked(html: String): String {
        // The name must end there, so a header element is no head.
        val headAt = HEAD_TAG.find(html)?.range?.first ?: -1
        // The tag goes right after the first '>' that follows the head name. With no head element,
        // or no '>' after it, the tag is put at the very start instead.
        val close = if (headAt < 0) -1 else html.indexOf('>', headAt + "<head".length)
        val tag = "<meta http-equiv=\"Content-Security-Policy\" content=\"$POLICY\">"
        if (close < 0) return tag + html
        return html.substring(0, close + 1) + tag + html.substring(close + 1)
    }
}
