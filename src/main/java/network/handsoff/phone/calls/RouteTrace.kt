package network.handsoff.phone.calls

import android.media.AudioManager
import java.security.MessageDigest

/**
 * Turns a route snapshot into flight-recorder fields.
 *
 * A route's `type` is written as a bounded token. Its `name` is hashed, so it
 * stays distinct and stable without being written out. Each list is capped at
 * [PORT_LIMIT] entries and travels with its full count.
 */
internal object RouteTrace {

    /** The most endpoints written out for one list. */
    const val PORT_LIMIT = 8

    /**
     * Not read anywhere in this file; a bound on extra bytes is declared here alongside
     * PORT_LIMIT.
     */
    const val EXTRA_BYTE_LIMIT = 4096

    /** What one route endpoint reduces to, before anything touches a string. */
    data class Port(val type: String, val name: String)

    /**
     * The whole list as one string: each endpoint as `type#hash`, joined by
     * `,`, at most [PORT_LIMIT] of them, or "none" when the list is empty.
     */
    fun ports(ports: List<Port>): String {
        /**
         * An empty list gets a word rather than an empty string, so an empty field cannot be
         * mistaken for a missing one.
         */
        if (ports.isEmpty()) return "none"
        /**
         * Only the first PORT_LIMIT entries are written, so ten endpoints give eight entries; the
         * caller's count field still says ten.
         */
        return ports.take(PORT_LIMIT)
            .joinToString(",") { "${identifier(it.type)}#${hash(it.name)}" }
    }

    /**
     * All of it as fields for one row: the available endpoints, the routed
     * inputs and outputs, each with its full count, and the mode.
     *
     * A null [available] is written as "unknown", both the list and its count.
     */
    fun detail(available: List<Port>?, outputs: List<Port>, inputs: List<Port>, mode: String): Map<String, String> = linkedMapOf(
        "availableEndpoints" to (available?.let { ports(it) } ?: "unknown"),
        "availableEndpointsCount" to (available?.size?.toString() ?: "unknown"),
        "routeInputs" to ports(inputs), "routeInputsCount" to "${inputs.size}",
        "routeOutputs" to ports(outputs), "routeOutputsCount" to "${outputs.size}",
        "mode" to identifier(mode),
    )

    /** Named, not numbered: the AudioManager constant's name for [mode]. */
    fun modeName(mode: Int?): String = when (mode) {
        // A null mode becomes "unknown", the same word detail uses for a null available list.
        null -> "unknown"
        // Each branch matches a platform constant by value, so the written name follows the
        // constant, not a hard-coded number.
        AudioManager.MODE_NORMAL -> "MODE_NORMAL"
        AudioManager.MODE_RINGTONE -> "MODE_RINGTONE"
        AudioManager.MODE_IN_CALL -> "MODE_IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION -> "MODE_IN_COMMUNICATION"
        AudioManager.MODE_CALL_SCREENING -> "MODE_CALL_SCREENING"
        AudioManager.MODE_CALL_REDIRECT -> "MODE_CALL_REDIRECT"
        // Anything not matched above falls through to else, for example 42 becomes "MODE_42".
        AudioManager.MODE_COMMUNICATION_REDIRECT -> "MODE_COMMUNICATION_REDIRECT"
        else -> "MODE_$mode"
    }

    /** Bounded and tokenised, since this string always lands in a field. */
    private fun identifier(value: String): String = value.take(64).map { if (it.isLetterOrDigit() && it.code < 0x80) it else '_' }.joinToString("")

    /** Six bytes of the name's SHA-256, in lowercase hex. */
    private fun hash(name: String): String =
        MessageDigest.getInstance("SHA-256").digest(name.toByteArray(Charsets.UTF_8))
            .take(6).joinToString("") { "%02x".format(it) }
}
