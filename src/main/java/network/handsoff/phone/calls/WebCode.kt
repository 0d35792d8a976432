package network.handsoff.phone.calls

import android.content.Intent
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

/**
 * Reading the eight characters the computer shows.
 */
object WebCode {
    /** How many characters the code on the computer has. */
    const val LENGTH = 8

    /**
     * The typed text upper-cased, with whitespace and dashes removed.
     *
     * @return the eight characters, or `null` when they are not exactly eight ASCII letters and
     * digits.
     */
    fun normalize(typed: String): String? {
        // Upper-casing happens before the length check, so "abcd-efgh" becomes "ABCDEFGH" and
        // passes.
        val cleaned = typed.uppercase().filterNot { it.isWhitespace() || it == '-' }
        if (cleaned.length != LENGTH) return null
        return cleaned.takeIf { c -> c.none { it >= '\u0080' || !it.isLetter() && !it.isDigit() } }
    }

    /**
     * Whether this tap began a web sign-in, and the code if it did. Only a view of
     * honphone://web is read, and the only parameter looked for is `code`.
     */
    fun fromLink(action: String?, link: String?): String? {
        if (action != Intent.ACTION_VIEW || link == null) return null
        return try {
            val uri = URI(link)
            if (uri.scheme != "honphone" || uri.rawAuthority != "web") return null
            // A link with a path or a fragment is not a sign-in link.
            if (!uri.rawPath.isNullOrEmpty() || uri.rawFragment != null) return null
            // Exactly one `code` parameter; none or several give no code.
            val codes = (uri.rawQuery ?: "").split('&').filter { it.substringBefore('=') == "code" }
            // A bare "code" with no '=' gives an empty value, which normalize rejects.
            val code = codes.singleOrNull()?.substringAfter('=', "") ?: return null
            // Decoding comes after the parameter is split off, so an encoded '&' or '=' inside the
            // value cannot split it. Dashes and spaces that were encoded are removed by normalize.
            normalize(URLDecoder.decode(code, "UTF-8"))
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: URISyntaxException) {
            null
        }
    }

    /**
     * The code as the computer writes it: two groups of four joined by a dash. Returns the
     * argument unchanged when it is not eight characters.
     */
    fun shown(code: String): String =
        if (code.length == LENGTH) "${code.take(4)}-${code.takeLast(4)}" else code
}
