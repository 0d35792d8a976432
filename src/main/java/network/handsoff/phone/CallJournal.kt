/*
 * Holds one call's state and converts it to and from a JSON string through MiniJson. toJson builds
 * an insertion-ordered map of every field and drops entries whose value is null, so absent
 * optional fields are omitted rather than written as null. parse reads each field back by name and
 * returns null when any required field is missing or unreadable.
 */
package network.handsoff.phone

import java.time.Instant

/**
 * Call state serialized to JSON; fields without a value are left out.
 */
data class CallJournal(
    val callId: String,
    val personId: String,
    val name: String?,
    val peerId: String,
    val peerName: String,
    val startedAtMs: Long,
    val fragmentMs: Long,
    val consentWordsVersion: Int,
    val consentAgreedAt: Instant,
    /** Seconds of this side's first audio, once seen. */
    val meFirstSeconds: Double? = null,
    val themFirstSeconds: Double? = null,
) {
    /**
     * consentAgreedAt is written with Instant.toString, the ISO-8601 form that Instant.parse in
     * parse reads back.
     */
    fun toJson(): String = MiniJson.encode(
        linkedMapOf(
            "callId" to callId,
            "personId" to personId,
            "name" to name,
            "peerId" to peerId,
            "peerName" to peerName,
            "startedAtMs" to startedAtMs,
            "fragmentMs" to fragmentMs,
            "consentWordsVersion" to consentWordsVersion,
            "consentAgreedAt" to consentAgreedAt.toString(),
            "meFirstSeconds" to meFirstSeconds,
            "themFirstSeconds" to themFirstSeconds,
        ).filterValues { it != null },
    )

    companion object {
        /** Null when a required field is missing or malformed. */
        fun parse(json: String): CallJournal? {
            val callId = MiniJson.stringField(json, "callId") ?: return null
            val personId = MiniJson.stringField(json, "personId") ?: return null
            // Each `?: return null` inside the argument list leaves parse before the object is
            // built. name and the two first-seconds fields have no such exit, so their absence
            // just yields null. A missing or non-ISO consentAgreedAt makes Instant.parse throw,
            // and runCatching turns that into null.
            return CallJournal(
                callId = callId,
                personId = personId,
                name = MiniJson.stringField(json, "name"),
                peerId = MiniJson.stringField(json, "peerId") ?: return null,
                peerName = MiniJson.stringField(json, "peerName") ?: return null,
                startedAtMs = MiniJson.longField(json, "startedAtMs") ?: return null,
                fragmentMs = MiniJson.longField(json, "fragmentMs") ?: return null,
                consentWordsVersion = MiniJson.longField(json, "consentWordsVersion")?.toInt() ?: return null,
                consentAgreedAt = runCatching { Instant.parse(MiniJson.stringField(json, "consentAgreedAt")) }
                    .getOrNull() ?: return null,
                meFirstSeconds = MiniJson.doubleField(json, "meFirstSeconds"),
                themFirstSeconds = MiniJson.doubleField(json, "themFirstSeconds"),
            )
        }
    }
}
