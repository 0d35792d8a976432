/*
 * Normalises and checks invite codes typed by users. forRequest defines what counts as an invite,
 * and isInvite and same build on it; same is false whenever either text is not an invite.
 */
package network.handsoff.phone.calls

/**
 * Invite codes: eight letters and digits, shown as two groups of four
 * ("ABCD-EFGH"), typed in any case, with spaces or dashes.
 */
object InviteCode {
    /** How many characters an invite code has. */
    const val LENGTH = 8

    /** The code as the switchboard takes it: upper-cased, spaces and dashes removed; null when it is no invite. */
    fun forRequest(code: String): String? {
        // For example, " abcd-efgh " becomes "ABCDEFGH"; only whitespace and dashes are removed.
        val cleaned = code.uppercase().filterNot { it.isWhitespace() || it == '-' }
        // Exactly eight characters, each an ASCII letter A–Z or a digit. Anything else, such as
        // "ABCD_EFG", gives null.
        return cleaned.takeIf { c -> c.length == LENGTH && c.all { it in 'A'..'Z' || it in '0'..'9' } }
    }

    fun isInvite(text: String): Boolean = forRequest(text) != null

    /** Whether the text, cleaned as an invite would be, is a sign-in code (typed as "123 456"). */
    fun normalisesToSignIn(text: String): Boolean =
        DeviceSignIn.isCode(text.filterNot { it.isWhitespace() || it == '-' })

    /** Whether two texts are the same invite. */
    fun same(a: String, b: String): Boolean = forRequest(a)?.let { it == forRequest(b) } ?: false
}
