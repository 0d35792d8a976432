package network.handsoff.phone.calls

import android.content.Intent
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

/**
 * The codes a phone accepts at sign-in: an invite code or a sign-in code, kept
 * apart so that an invite-shaped code is not offered for sign-in.
 */
object DeviceSignIn {

    /** Whether the trimmed text has the shape of a sign-in code: six digits. */
    fun isCode(code: String): Boolean = Regex("[0-9]{6}").matches(code.trim())

    /** Sign-in acceptance for one typed string: never an invite, else a code or a sign-in-normalising text. */
    fun isSignIn(text: String): Boolean =
        !InviteCode.isInvite(text) && (isCode(text) || InviteCode.normalisesToSignIn(text))

    /**
     * The sign-in code carried by a `honphone://device` view link, or null when the
     * link is malformed, has a path or fragment, or does not carry exactly one
     * untrimmed-free, valid `code` value.
     */
    fun codeFromLink(action: String?, link: String?): String? {
        if (action != Intent.ACTION_VIEW || link == null) return null
        return try {
            val uri = URI(link)
            if (uri.scheme != "honphone" || uri.rawAuthority != "device") return null
            // Path and fragment are not read by this link; their presence rejects it.
            if (!uri.rawPath.isNullOrEmpty() || uri.rawFragment != null) return null
            val code = (uri.rawQuery ?: "").split('&')
                .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
                .filter { it.first == "code" }
                .singleOrNull()?.second
            if (code != null && code == code.trim() && isCode(code)) code else null
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: URISyntaxException) {
            null
        }
    }

    fun isInviteCode(code: String): Boolean = InviteCode.isInvite(code)

    fun controlLog(result: ClaimResult): String = "control CLAIM -> " + result.name

    /** The invite code carried by a `honphone://pair` view link, or null when there is none. */
    fun inviteCodeFromLink(action: String?, link: String?): String? {
        if (action != Intent.ACTION_VIEW || link == null) return null
        return try {
            val uri = URI(link)
            if (uri.scheme != "honphone" || uri.rawAuthority != "pair") return null
            if (!uri.rawPath.isNullOrEmpty() || uri.rawFragment != null) return null
            val param = uri.rawQuery?.split('&')?.singleOrNull() ?: return null
            if (param.substringBefore('=') != "code" || !param.contains('=')) return null
            InviteCode.forRequest(URLDecoder.decode(param.substringAfter('='), "UTF-8"))
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: URISyntaxException) {
            null
        }
    }
}
