/*
 * Converts PeerReport values to and from JSON through MiniJson and JsonParse, checking every
 * decoded field and reporting the first problem through an optional callback. Encoding builds an
 * ordered map in fields, which encode and encodeForWire share. Decoding parses text, then checks
 * the root map field by field and returns null at the first missing or wrongly typed one.
 */
package network.handsoff.phone

import kotlin.math.floor
import network.handsoff.phone.core.LevelSample
import network.handsoff.phone.core.OutputProblem
import network.handsoff.phone.core.PeerReport

/** JSON codec for [PeerReport]. */
object PeerReportCodec {
    fun encode(r: PeerReport): String = MiniJson.encode(fields(r))

    private fun fields(r: PeerReport): Map<String, Any> {
        // Keys keep insertion order, and outputProblem is added only when present, so its absence
        // decodes back to null.
        val out: MutableMap<String, Any> = linkedMapOf(
            "sentAt" to r.sentAt,
            "micDigitalZero" to r.micDigitalZero,
            "mic" to r.mic.map { level(it) },
            "decodedOfYou" to r.decodedOfYou.map { level(it) },
            "packetsOfYou" to r.packetsOfYou,
            "concealedOfYou" to r.concealedOfYou,
            "muted" to r.muted,
        )
        r.outputProblem?.let { out["outputProblem"] = it.raw }
        return out
    }

    /** Same as [encode], plus the hold epoch under "honHoldEpoch". */
    fun encodeForWire(r: PeerReport, holdEpoch: String): String =
        MiniJson.encode(fields(r) + ("honHoldEpoch" to holdEpoch))

    fun level(s: LevelSample): Map<String, Any> =
        linkedMapOf("t" to s.t, "db" to s.db)

    fun decode(text: String, problem: ((String) -> Unit)? = null): PeerReport? {
        val root: Any? = try {
            JsonParse.parse(text)
        } catch (e: IllegalArgumentException) {
            problem?.invoke("not JSON: ${e.message}")
            return null
        }
        return decode(root, problem)
    }


    fun decode(root: Any?, problem: ((String) -> Unit)? = null): PeerReport? {
        // Passes the message to the callback, if there is one, and returns null, so each check can
        // end decoding with return fail(...).
        fun fail(s: String): PeerReport? { problem?.invoke(s); return null }

        val m = root as? Map<*, *> ?: return fail("not an object")
        fun num(k: String): Double? = (m[k] as? Number)?.toDouble()

        val sentAt  = num("sentAt") ?: return fail("sentAt missing or not a number")
        val micDigitalZero = m["micDigitalZero"] as? Boolean
            ?: return fail("micDigitalZero missing or not a bool")
        val mic = levels(m["mic"]) ?: return fail("mic missing or not a list of {t, db}")
        val decodedOfYou = levels(m["decodedOfYou"])
            ?: return fail("decodedOfYou missing or not a list of {t, db}")
        // Accepts a Long or a Double, and a Double only when it is whole and below roughly the
        // Long range: 3.0 becomes 3, but 3.5 fails.
        val packetsOfYou = when (val v = m["packetsOfYou"]) {
            is Long -> v
            is Double -> {
                if (v != floor(v) || v >= 9.2e18) return fail("packetsOfYou is not a whole number")
                v.toLong()
            }
            else -> return fail("packetsOfYou missing or not an integer")
        }
        // Negative counts are rejected because the value is treated as unsigned.
        if (packetsOfYou < 0) return fail("packetsOfYou negative (UInt64)")
        val concealedOfYou = num("concealedOfYou") ?: return fail("concealedOfYou missing or not a number")
        val muted = m["muted"] as? Boolean ?: return fail("muted missing or not a bool")
        val outputProblem = when (val v = m["outputProblem"]) {
            null -> null
            is String -> OutputProblem.fromRaw(v)
                ?: return fail("outputProblem '$v' is not soundOnPhone or volumeOff")
            else -> return fail("outputProblem is not a string")
        }
        // concealedOfYou is read as a Double and narrowed to Float here.
        return PeerReport(sentAt, micDigitalZero, mic, decodedOfYou, packetsOfYou, concealedOfYou.toFloat(), muted, outputProblem)
    }

    /**
     * The return inside map exits levels itself, so one malformed entry makes the whole list null,
     * and so does a value that is not a list.
     */
    private fun levels(v: Any?): List<LevelSample>? = (v as? List<*>)?.map {
        val lm = it as? Map<*, *> ?: return null
        LevelSample(
            t = (lm["t"] as? Number)?.toDouble() ?: return null,
            db = (lm["db"] as? Number)?.toFloat() ?: return null,
        )
    }
}
