package network.handsoff.phone.record

import network.handsoff.phone.RecordingSummary

/// What is durable on disk of the local voice, and what it covers.
/// [authorized] is null rather than empty for state written without it.
data class VoiceState(
    val covered: List<List<Double>>,
    val framesWritten: Long,
    val dropped: Int,
    val refused: Int,
    val failed: Boolean,
    val sampleRate: Int,
    val rateChanges: Int,
    val live: Boolean = true,
    val openFrom: Double = 0.0,
    val authorized: List<List<Double>>? = null,
    val rejectedMs: Long = 0L,
) {
    /// The summary this state describes; a missing [authorized] reads as empty.
    fun toSummary(): RecordingSummary = RecordingSummary(
        framesWritten, dropped, refused, failed, sampleRate, covered, rateChanges,
        authorized = authorized ?: emptyList(), rejectedMs = rejectedMs,
    )

    fun toTree(): Map<String, Any?> = linkedMapOf(
        "covered" to covered,
        "framesWritten" to framesWritten,
        "dropped" to dropped,
        "refused" to refused,
        "failed" to failed,
        "sampleRate" to sampleRate,
        "rateChanges" to rateChanges,
        "live" to live,
        "openFrom" to openFrom,
        "authorized" to authorized,
        // null (not zero) when there is nothing rejected. `authorized` keeps its null as is:
        // `null` there differs from an empty list and must survive the round trip.
        "rejectedMs" to rejectedMs.takeIf { it > 0L },
    )

    companion object {
        /// The state for one recording summary, with the defaults for `live` and `openFrom`.
        fun of(s: RecordingSummary): VoiceState = VoiceState(
            s.covered, s.framesWritten, s.dropped, s.refused, s.failed, s.sampleRate, s.rateChanges,
            authorized = s.authorized, rejectedMs = s.rejectedMs,
        )

        /// Read a list of intervals of one or two numbers. A malformed member is skipped
        /// instead of dropping the whole list.
        fun intervalsFromTree(v: Any?): List<List<Double>>? {
            // A value that is not a list gives null, which stays distinct from an empty list.
            val rows = Json.asList(v) ?: return null
            return rows.mapNotNull { row ->
                val items = Json.asList(row) ?: return@mapNotNull null
                val nums = items.mapNotNull { x -> Json.asDouble(x) }
                // A row with any non-number member is dropped whole rather than shortened. For
                // example, [1, "x"] is skipped and does not become [1].
                if (nums.size != items.size) return@mapNotNull null
                // Only rows of one or two numbers survive. [1.0, 2.0] is kept; [1.0, 2.0, 3.0] and
                // [] are dropped.
                when (nums.size) { 1 -> listOf(nums[0]); 2 -> nums; else -> null }
            }
        }

        /// Rebuild from the tree [toTree] wrote, rejecting anything it did not write.
        fun fromTree(v: Any?): VoiceState? {
            val m = Json.asObject(v) ?: return null
            // `covered` is strict where `authorized` is lenient: one malformed row rejects the
            // whole state.
            val rows = Json.asList(m["covered"]) ?: return null
            val covered = rows.map { row ->
                (Json.asList(row) ?: return null).map { x -> Json.asDouble(x) ?: return null }
            }
            // Only `covered` and `framesWritten` are required. Every other field falls back to the
            // same default the constructor uses, so older trees still load.
            return VoiceState(
                covered,
                Json.asLong(m["framesWritten"]) ?: return null,
                Json.asInt(m["dropped"]) ?: 0,
                Json.asInt(m["refused"]) ?: 0,
                m["failed"] as? Boolean ?: false,
                Json.asInt(m["sampleRate"]) ?: 0,
                Json.asInt(m["rateChanges"]) ?: 0,
                m["live"] as? Boolean ?: true,
                Json.asDouble(m["openFrom"]) ?: 0.0,
                authorized = intervalsFromTree(m["authorized"]),
                rejectedMs = Json.asLong(m["rejectedMs"]) ?: 0L,
            )
        }
    }
}
