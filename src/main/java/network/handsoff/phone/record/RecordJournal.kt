/*
 * Turns a recording journal into pretty-printed JSON and back, so that an open recording can be
 * rebuilt from its call folder. `toJson` builds an ordered map of fields. It adds the format-2
 * keys only when a capture contract is set, and adds the destination only when one is present;
 * `write` stores the result atomically. `read` gives null on an I/O failure. `parse` gives null
 * when a required field is missing or has the wrong type, while optional fields fall back to null,
 * empty or their defaults. Gap lists go out through `toTree` and come back through `gapsFromTree`.
 */
package network.handsoff.phone.record

import java.io.File
import java.io.IOException

import network.handsoff.phone.CallGap
import network.handsoff.phone.CallManifest
import network.handsoff.phone.ManifestJson

/** The tree form of a call gap, for `CallManifest`. */
fun CallGap.toTree(): Map<String, Any?> = linkedMapOf(
    "start" to start, "end" to end, "cause" to cause,
)

/**
 * `record.open.json`: the journal written into a call folder and read back from it for recovery.
 */
data class RecordJournal(
    val callId: String,
    val personId: String,
    val name: String?,
    val peerId: String,
    val peerName: String,
    val startedAtMs: Long,
    val clockStartEpoch: Double,
    val fragmentMs: Long,
    val wordsVersion: Int,
    val agreedAtMs: Long,
    val me: VoiceState? = null,
    val them: VoiceState? = null,
    val snapshotSeconds: Double = 0.0,
    val stopUntil: Double? = null,
    val stopRevokedAtMs: Long? = null,
    val farStops: List<CutoffView> = emptyList(),
    val farUnplaceable: Boolean = false,
    val farUntil: Double? = null,
    val clock: ClockMapping? = null,
    val agreementEvidenceVersion: Int = 1,
    val myAgreedServerMs: Long? = null,
    val farAgreedServerMs: Long? = null,
    val myAgreedWallMs: Long? = null,
    val myAgreementId: String? = null,
    val stopAgreementId: String? = null,
    val farWordsVersion: Int? = null,
    val farFrom: Double? = null,
    val holdGaps: List<CallGap> = emptyList(),
    val probe: Map<String, List<Double>> = emptyMap(), // key → exactly two values
    val answeredAt: Double? = null,
    val conversationOpenedAt: Double? = null,
    val boundCallId: String? = null,
    /** Upload destination; written only when set. */
    val destination: String? = null,
    /** Capture contract; when set, the journal is written as format 2 with heldUnsent and mutes. */
    val capture: CaptureContract? = null,
    val heldUnsent: Map<String, Any?>? = null,
    val mutes: List<CallGap> = emptyList(),
) {
    // Null only when both bounds are null; for example, stopUntil 12.0 and farUntil 9.5 give 9.5,
    // and stopUntil 12.0 with no farUntil gives 12.0.
    val farEnd: Double?
        get() = listOfNotNull(stopUntil, farUntil).minOrNull() // the earlier of stopUntil and farUntil

    /** Pretty-printed JSON of the journal. */
    fun toJson(): String {
        // A linked map keeps the keys in insertion order. Empty farStops, holdGaps and probe are
        // written as null through `takeIf`, and `parse` reads null or absent values back as empty
        // collections, so a round trip keeps them equal.
        val t = linkedMapOf<String, Any?>(
            "callId" to callId,
            "personId" to personId,
            "name" to name,
            "peerId" to peerId,
            "peerName" to peerName,
            "startedAtMs" to startedAtMs,
            "clockStartEpoch" to clockStartEpoch,
            "fragmentMs" to fragmentMs,
            "wordsVersion" to wordsVersion,
            "farWordsVersion" to farWordsVersion,
            "agreedAtMs" to agreedAtMs,
            "me" to (me?.toTree()),
            "them" to (them?.toTree()),
            "snapshotSeconds" to snapshotSeconds,
            "stopUntil" to stopUntil,
            "stopRevokedAtMs" to stopRevokedAtMs,
            "farStops" to (farStops.map { it.toTree() }.takeIf { it.isNotEmpty() }),
            "farUnplaceable" to farUnplaceable,
            "agreementEvidenceVersion" to agreementEvidenceVersion,
            "myAgreedServerMs" to myAgreedServerMs,
            "farAgreedServerMs" to farAgreedServerMs,
            "myAgreedWallMs" to myAgreedWallMs,
            "farUntil" to farUntil,
            "farFrom" to farFrom,
            "clock" to (clock?.toTree()),
            "myAgreementId" to myAgreementId,
            "stopAgreementId" to stopAgreementId,
            "holdGaps" to (holdGaps.map { it.toTree() }.takeIf { it.isNotEmpty() }),
            "probe" to (probe.takeIf { it.isNotEmpty() }),
            "answeredAt" to answeredAt,
            "conversationOpenedAt" to conversationOpenedAt,
            "boundCallId" to boundCallId,
        )
        // The format-2 keys exist only when capture is set. When `parse` finds a format of 2 or
        // more, or a capture key, it tries to read a capture contract.
        capture?.let {
            // format 2: written alongside capture.
            t["format"] = 2
            t["capture"] = it.toTree()
            // heldUnsent is written even when it is null, and mutes is written even when empty,
            // unlike holdGaps, which turns into null.
            t["heldUnsent"] = heldUnsent
            t["mutes"] = mutes.map { gap -> gap.toTree() }
        }
        // When destination is null the key is left out entirely instead of being written as null;
        // `parse` reads both cases back as null.
        destination?.let { t["destination"] = it }
        return ManifestJson.pretty(t)
    }

    // Uses the same file name as the `RecordFiles.JOURNAL` constant and as `read` below, so all
    // three must stay in step.
    fun write(folder: File) = CallManifest.writeAtomically(folder, "record.open.json", toJson())

    companion object {
        fun read(folder: File): RecordJournal? {
            val f = File(folder, "record.open.json")
            // Only IOException is caught, and a missing file raises one from `readText`. Any other
            // exception thrown while parsing reaches the caller.
            return try {
                parse(f.readText())
            } catch (e: IOException) {
                null
            }
        }

        /** Parse a journal payload (the on-disk `record.open.json` shape). Null when the payload
         *  is not an object or a required field is missing. */
        fun parse(json: String): RecordJournal? {
            // Any payload for which `Json.obj` gives null makes the whole parse null.
            val t = Json.obj(json) ?: return null
            // Each `?: return null` returns from `parse` itself, so a single missing required
            // field, such as peerName, makes the whole journal null. Optional fields take their
            // defaults here: agreementEvidenceVersion becomes 1, snapshotSeconds becomes 0.0 and
            // farUnplaceable becomes false.
            return RecordJournal(
                callId = t["callId"] as? String ?: return null,
                personId = t["personId"] as? String ?: return null,
                name = t["name"] as? String,
                peerId = t["peerId"] as? String ?: return null,
                peerName = t["peerName"] as? String ?: return null,
                startedAtMs = Json.asLong(t["startedAtMs"]) ?: return null,
                clockStartEpoch = Json.asDouble(t["clockStartEpoch"]) ?: return null,
                fragmentMs = Json.asLong(t["fragmentMs"]) ?: return null,
                wordsVersion = Json.asInt(t["wordsVersion"]) ?: return null,
                agreedAtMs = Json.asLong(t["agreedAtMs"]) ?: return null,
                agreementEvidenceVersion = Json.asInt(t["agreementEvidenceVersion"]) ?: 1,
                myAgreedServerMs = Json.asLong(t["myAgreedServerMs"]),
                farAgreedServerMs = Json.asLong(t["farAgreedServerMs"]),
                myAgreedWallMs = Json.asLong(t["myAgreedWallMs"]),
                myAgreementId = t["myAgreementId"] as? String,
                stopAgreementId = t["stopAgreementId"] as? String,
                farWordsVersion = Json.asInt(t["farWordsVersion"]),
                farFrom = Json.asDouble(t["farFrom"]),
                me = VoiceState.fromTree(t["me"]),
                them = VoiceState.fromTree(t["them"]),
                snapshotSeconds = Json.asDouble(t["snapshotSeconds"]) ?: 0.0,
                stopUntil = Json.asDouble(t["stopUntil"]),
                stopRevokedAtMs = Json.asLong(t["stopRevokedAtMs"]),
                farStops = (Json.asList(t["farStops"]) ?: emptyList())
                    .mapNotNull { CutoffView.fromTree(it) },
                farUnplaceable = t["farUnplaceable"] as? Boolean ?: false,
                farUntil = Json.asDouble(t["farUntil"]),
                clock = ClockMapping.fromTree(t["clock"]),
                holdGaps = gapsFromTree(t["holdGaps"]),
                probe = (Json.asObject(t["probe"]) ?: emptyMap()).entries.mapNotNull { (k, v) ->
                    val list = Json.asList(v) ?: return@mapNotNull null
                    // Elements that `Json.asDouble` rejects are dropped before the count. A list
                    // holding two numbers plus one such element is still kept.
                    val nums = list.mapNotNull { Json.asDouble(it) }
                    // only entries with exactly two numbers are kept
                    if (nums.size != 2) null else k to nums
                }.toMap(),
                answeredAt = Json.asDouble(t["answeredAt"]),
                conversationOpenedAt = Json.asDouble(t["conversationOpenedAt"]),
                boundCallId = t["boundCallId"] as? String,
                destination = t["destination"] as? String,
                // A journal below format 2 and without a `capture` key keeps capture == null;
                // a capture without answeredAt is declined.
                capture = when {
                    (Json.asInt(t["format"]) ?: 0) >= 2 || t.containsKey("capture") -> when {
                        // answeredAt is checked the same way as the field above. If it is missing,
                        // capture becomes a contract marked malformed instead of null, so the
                        // journal still shows that capture was expected.
                        Json.asDouble(t["answeredAt"]) == null ->
                            CaptureContract(
                                malformed = "journal has no answeredAt",
                            )
                        else -> CaptureContract.parse(t["capture"])
                    }
                    else -> null
                },
                heldUnsent = Json.asObject(t["heldUnsent"]),
                mutes = gapsFromTree(t["mutes"]),
            )
        }

        // Shared by holdGaps and mutes. Each gap needs a numeric start and a string cause, while
        // end may be null. An entry that fails these checks is skipped on its own without failing
        // the journal.
        fun gapsFromTree(v: Any?): List<CallGap> =
            (Json.asList(v) ?: emptyList()).mapNotNull {
                val o = Json.asObject(it) ?: return@mapNotNull null
                CallGap(
                    start = Json.asDouble(o["start"]) ?: return@mapNotNull null,
                    end = Json.asDouble(o["end"]),
                    cause = o["cause"] as? String ?: return@mapNotNull null,
                )
            }

    }
}
