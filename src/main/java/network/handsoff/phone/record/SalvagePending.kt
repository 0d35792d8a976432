package network.handsoff.phone.record

import java.io.File
import java.io.IOException

import network.handsoff.phone.CallManifest
import network.handsoff.phone.ManifestJson

/**
 * The `salvage-pending.json` flag: a call folder whose salvage was deferred. Carries the
 * defer's reason, what is known about the call, and the first/last attempt times plus the
 * attempt count.
 */
data class SalvagePending(
    val callId: String,
    val peerName: String?,
    val startedAtMs: Long?,
    val reason: String,
    /** Epoch ms when the FIRST defer was decided — preserved across re-arms. */
    val firstTryMs: Long,
    /** Most recent attempt's epoch ms. */
    val lastTryMs: Long,
    val tries: Int,
) {
    companion object {
        const val FILE = "salvage-pending.json"

        /** Parse the flag from the call folder; null when absent, unreadable, or missing
         *  a required field. */
        fun read(folder: File): SalvagePending? {
            val obj = try {
                Json.obj(File(folder, FILE).readText())
            } catch (_: IOException) {
                return null
            } ?: return null
            return SalvagePending(
                callId = obj["callId"] as? String ?: return null,
                peerName = obj["peerName"] as? String,
                startedAtMs = (obj["startedAtMs"] as? Number)?.toLong(),
                reason = obj["reason"] as? String ?: "",
                firstTryMs = (obj["firstTryMs"] as? Number)?.toLong() ?: return null,
                lastTryMs = (obj["lastTryMs"] as? Number)?.toLong() ?: return null,
                tries = (obj["tries"] as? Number)?.toInt() ?: 1,
            )
        }

        /**
         * Record a defer for [folder] with reason [why]. peerName and startedAtMs come from
         * the [journal] when there is one, otherwise from any existing flag. `firstTryMs`
         * and prior `tries` carry forward from an existing flag; `lastTryMs = nowMs`.
         * Returns false when the write fails.
         */
        fun record(folder: File, why: String, journal: RecordJournal?, nowMs: Long): Boolean {
            // The prior flag is read before the overwrite so firstTryMs and tries carry forward
            // across re-arms.
            val prior = read(folder)
            val pending = SalvagePending(
                callId = folder.name,
                // The journal wins over the earlier flag.
                peerName = journal?.peerName ?: prior?.peerName,
                startedAtMs = journal?.startedAtMs ?: prior?.startedAtMs,
                reason = why,
                firstTryMs = prior?.firstTryMs ?: nowMs,
                lastTryMs = nowMs,
                tries = (prior?.tries ?: 0) + 1,
            )
            return try {
                // Written atomically so a crash mid-write never leaves a half flag that read would
                // reject.
                CallManifest.writeAtomically(
                    folder,
                    FILE,
                    ManifestJson.pretty(
                        linkedMapOf(
                            "callId" to pending.callId,
                            "peerName" to pending.peerName,
                            "startedAtMs" to pending.startedAtMs,
                            "reason" to pending.reason,
                            "firstTryMs" to pending.firstTryMs,
                            "lastTryMs" to pending.lastTryMs,
                            "tries" to pending.tries,
                        ),
                    ),
                )
                true
            } catch (_: IOException) {
                false
            }
        }

        fun clear(folder: File) {
            // A missing file is not an error; the delete result is ignored.
            File(folder, FILE).delete()
        }

        /**
         * Every call folder still waiting on salvage: a readable [FILE] flag, no call.json,
         * not named live by [isLive], and not `.`-prefixed. Sorted by folder name.
         */
        fun waiting(calls: File, isLive: (String) -> Boolean = { false }): List<Pair<File, SalvagePending>> =
            (calls.listFiles { f -> f.isDirectory && !f.name.startsWith(".") } ?: emptyArray())
                .sortedBy { it.name }
                .mapNotNull { folder ->
                    if (File(folder, "call.json").exists()) return@mapNotNull null
                    // A live call is skipped even with a flag, since its folder is still being
                    // written.
                    if (isLive(folder.name)) return@mapNotNull null
                    // Folders whose flag is unreadable are left out rather than failing the whole
                    // listing.
                    read(folder)?.let { folder to it }
                }
    }
}
