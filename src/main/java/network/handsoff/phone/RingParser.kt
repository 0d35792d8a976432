package network.handsoff.phone

import network.handsoff.phone.calls.CallHandle

/**
 * Turns the raw `data` map of a wake push into a [RingMessage], or says why not.
 *
 * Keys read: `type`, `call_id`, `caller_name`, `expires_at` (epoch SECONDS), `sent_at_ms`
 * (epoch ms), `quiet`, `from_id`, `from_address`. A push is only as authentic as its sender,
 * so every field is validated and bounded here: a `call_id` carrying control or space
 * characters is dropped outright.
 */
object RingParser {

    /** Used when the caller name is missing, blank, or stripped to nothing. */
    const val UNKNOWN_CALLER = "Unknown caller"

    /** Bounds a hostile caller_name. */
    const val MAX_NAME = 80

    /** Bounds a hostile call_id. */
    const val MAX_CALL_ID = 128

    /**
     * At or above this, expires_at is taken to be epoch milliseconds rather than seconds:
     * 10^11 seconds is around the year 5100, while a current millisecond timestamp is far
     * above it.
     */
    private const val SECONDS_LIMIT = 100_000_000_000L

    /**
     * Parse [data]. A malformed value yields [ParseResult.Invalid] with the reason. Any `type`
     * other than "ring" is [ParseResult.NotARing].
     */
    fun parse(data: Map<String, String>): ParseResult {
        val type = data["type"]
        // A missing type gives NotARing(null), not Invalid, so pushes of other kinds are told
        // apart from broken rings.
        if (type != "ring") return ParseResult.NotARing(type)

        // call_id: the one field with no default; a ring without one is dropped, not guessed at.
        val callId = data["call_id"]?.trim().orEmpty()
        when {
            // Whitespace is trimmed first, so a call_id of only spaces counts as missing, not as
            // having space characters.
            callId.isEmpty() -> return ParseResult.Invalid("call_id missing")
            // The length limit is checked on the trimmed value, so padding around a 128-character
            // id is accepted.
            callId.length > MAX_CALL_ID -> return ParseResult.Invalid("call_id too long")
            // A control or space character never belongs in a ring id: drop it here, at the boundary.
            callId.any { it.isISOControl() || it.isWhitespace() } ->
                return ParseResult.Invalid("call_id has control or space characters")
        }

        // expires_at: required and anchors the whole ring window. No default: a guessed
        // expiry would ring after the caller gave up, or instantly.
        val expiresAtSec = data["expires_at"]?.trim()?.toLongOrNull()
            ?: return ParseResult.Invalid("expires_at missing or not a whole number")
        when {
            // Zero and negative values are rejected here; the upper check below means a
            // millisecond value such as 1_700_000_000_000 fails rather than being divided down.
            expiresAtSec <= 0 -> return ParseResult.Invalid("expires_at not positive")
            // A value this large is epoch milliseconds, not seconds.
            expiresAtSec >= SECONDS_LIMIT ->
                return ParseResult.Invalid("expires_at looks like milliseconds; it is epoch seconds")
        }

        // caller_name: optional, so it degrades rather than fails: a missing name rings as
        // "Unknown caller". Control characters are stripped and the length bounded.
        val callerName = sanitizeName(data["caller_name"])

        // sent_at_ms: optional; null when absent or not a whole number.
        val sentAtMs = data["sent_at_ms"]?.trim()?.toLongOrNull()

        // quiet: exactly "1" is quiet; absent or anything else is not.
        val quiet = data["quiet"] == "1"

        // from_id: kept trimmed, and null when blank.
        val fromId = data["from_id"]?.trim()?.takeIf { it.isNotEmpty() }

        // from_address: untrusted bytes off a wake push, cleaned by CallHandle.
        val fromAddress = CallHandle.address(data["from_address"])

        // Only this path builds a RingMessage, after every required field has passed its check.
        return ParseResult.Ring(
            RingMessage(
                callId = callId,
                callerName = callerName,
                expiresAtSec = expiresAtSec,
                sentAtMs = sentAtMs,
                quiet = quiet,
                fromId = fromId,
                fromAddress = fromAddress,
            ),
        )
    }

    private fun sanitizeName(raw: String?): String {
        // Trimming happens before filtering, so a control character at either end can leave
        // surrounding spaces behind; take(MAX_NAME) bounds the cleaned name, so a name of 100
        // printable characters keeps its first 80.
        val clean = raw?.trim().orEmpty().filterNot { it.isISOControl() }.take(MAX_NAME)
        // A name made only of control characters filters to empty and falls back to
        // UNKNOWN_CALLER, so callerName is never blank.
        return clean.ifBlank { UNKNOWN_CALLER }
    }
}
