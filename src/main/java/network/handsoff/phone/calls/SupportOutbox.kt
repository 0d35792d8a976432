package network.handsoff.phone.calls

import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import network.handsoff.phone.MiniJson
import network.handsoff.phone.core.SupportStatus
import network.handsoff.phone.core.Words
import network.handsoff.phone.seams.SupportPort

/**
 * The call's measurements outlive the call. Bundles wait in a folder on
 * this phone until they can be sent.
 *
 *   <folder>/
 *     <time>-<uuid>.json  // one pending bundle, carrying its callId
 *     last-call.json      // most recent bundle
 *     receipts.note       // server ids and states of sent bundles
 *     asked.note          // when support was last asked per callId
 *
 * Three primitives the UI leans on:
 *   - [enqueue] is idempotent per callId: retap merges and bumps tap
 *     count, never forks the bundle.
 *   - [refresh] polls stored receipts so their state can update.
 *   - [contactOutside] opens a ref for a non-call path (pair/sign-in/
 *     invite/upload). [line] resolves CallScreen phrasing for those refs.
 *
 * @param send       upload one bundle JSON; returns the server id, throws
 *                   [SwitchboardError] when it should be retried later,
 *                   [SupportRefused] when the bundle should be dropped.
 * @param check      poll one stored receipt; returns its status raw value.
 * @param bundleFor  rebuild the bundle for a call id, or null when
 *                   nothing is remembered.
 * @param signedIn   whether the user is signed in right now.
 */
class SupportOutbox(
    private val folder: File,
    private val send: suspend (bundleJson: String, unpaired: Boolean) -> String,
    private val check: suspend (id: String) -> String?,
    private val bundleFor: (why: String) -> Map<String, Any?>?,
    private val signedIn: () -> Boolean,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val newId: (prefix: String) -> String = { prefix ->
        "$prefix-" + UUID.randomUUID().toString().replace("-", "").take(8).lowercase()
    },
    private val appInfo: () -> Map<String, String> = { emptyMap() },
    private val onWaiting: () -> Unit = {},
    /** The recordings' upload state, joined to a call's bundle by [joinUpload]. */
    private val recordingEvidence: () -> Map<String, Any?>? = { null },
) : SupportDesk, SupportPort {

    // Guards every file read and write in the folder. It is never held across a suspending call.
    private val lock = Any()

    private val _revision = MutableStateFlow(0)
    override val revision: StateFlow<Int> = _revision

    /** One flush at a time. */
    private val flushLock = Mutex()

    data class Receipt(val id: String?, val state: String, val atMs: Long)

    @Volatile private var lastOutside: String? = null

    init {
        folder.mkdirs()
    }

    override fun lastOutsideId(): String? = lastOutside

    /** Queue [bundle] for [callId]. Returns the file. */
    fun enqueue(callId: String, bundle: Map<String, Any?>): File = synchronized(lock) {
        noteAsked(callId)
        // Retapping the same callId merges the new fields over the stored ones and adds one tap,
        // instead of creating a second file.
        pendingFiles().firstOrNull { bodyOf(it)?.str("callId") == callId }?.let { file ->
            val taps = (bodyOf(file)?.long("taps") ?: 1).toInt()
            write(file, body(callId, (bodyOf(file) ?: emptyMap()) + bundle, taps + 1))
            return file
        }
        // The name starts with a zero-padded 13-digit millisecond time, so sorting by name in
        // pendingFiles is oldest first. For example, 0001700000000000-….json sorts before
        // 0001700000000001-….json.
        val name = "%013d-%s.json".format(nowMs(), UUID.randomUUID().toString())
        File(folder, name).also { write(it, body(callId, bundle, taps = 1)) }
    }

    /** Attach a failure kind and detail to [callId]'s bundle unless support already received it. */
    override fun report(callId: String, kind: String, detail: String) {
        synchronized(lock) {
            // Once a receipt exists, support already has this bundle, so a later failure is not
            // attached.
            if (callId in receipts()) return
            val file = pendingFiles().firstOrNull { bodyOf(it)?.str("callId") == callId }
            val basis = file?.let { bodyOf(it) }
                ?: bundleFor(callId)
                ?: last()?.takeIf { it.first == callId }?.second
                ?: emptyMap()
            val merged = basis.toMutableMap()
            // If the same kind and detail are already stored, return without writing or bumping
            // the revision.
            if (merged["failure"] == kind && merged["detail"] == detail) return
            merged["failure"] = kind
            merged["detail"] = detail
            if (file == null) {
                // enqueue starts the taps at 1 and notes the asked time. The existing-file branch
                // below keeps the current taps, so a report never counts as a retap.
                enqueue(callId, merged)
            } else {
                val taps = (bodyOf(file)?.long("taps") ?: 1).toInt()
                write(file, body(callId, merged, taps))
            }
            bump()
        }
    }

    /** Pending bundle files, oldest first. */
    val pending: List<File> get() = synchronized(lock) { pendingFiles() }

    // last-call.json shares the extension but is never a pending bundle. The .tmp- files lack the
    // extension, so they are excluded too.
    private fun pendingFiles(): List<File> = folder.listFiles { f ->
        f.isFile && f.extension == "json" && f.name != LAST
    }?.sortedBy { it.name } ?: emptyList()

    /** Upload what we can. One failure stops the drain; a refused bundle is dropped. */
    suspend fun flush(): Int = flushLock.withLock { flushOnce() }

    private suspend fun flushOnce(): Int {
        var sent = 0
        // The file list is a snapshot taken under the lock, and the lock is released before send
        // suspends. A file may vanish before it is read; readText then fails and the file is
        // skipped.
        for (file in synchronized(lock) { pendingFiles() }) {
            val text = synchronized(lock) { runCatching { file.readText() }.getOrNull() } ?: continue
            val obj = Json.obj(text) ?: continue
            val unpaired = isUnpaired(obj)
            // Without a sign-in, only pairing and sign-in bundles may go. Others are skipped, not
            // dropped, and wait for a later flush.
            if (!signedIn() && !unpaired) continue
            val id: String
            try {
                id = send(text, unpaired)
            } catch (e: SupportRefused) {
                synchronized(lock) { file.delete() }
                continue
            } catch (e: SwitchboardError) {
                // A retryable failure stops the whole drain, so later files keep their order and
                // are tried next time.
                break
            }
            synchronized(lock) {
                // Record the receipt before touching the file, so status() reports Received as
                // soon as the pending file is gone.
                obj.str("callId")?.let { noteReceipt(it, id) }
                val latest = runCatching { file.readText() }.getOrNull()
                // The file changed while send was suspended, so it was retapped mid-upload.
                // Deleting it here would lose the merged taps and any new fields.
                if (latest != null && latest != text) {
                    // Retapped while uploading: keep the newer bundle, just
                    // subtract the taps the sent version carried.
                    val remaining = maxOf(1, (Json.obj(latest)?.long("taps") ?: 1).toInt()
                        - (obj.long("taps") ?: 1).toInt())
                    // The stored body still carries the old callId and taps. Strip both so that
                    // body() writes them once: callId from the file, taps from the remainder. For
                    // example, 5 taps on disk minus 3 sent leaves 2, and the result never drops
                    // below 1.
                    Json.obj(latest)?.let { json -> json.str("callId")?.let { callId ->
                        write(file, body(callId, json.filterKeys { key -> key != "callId" && key != "taps" }, remaining))
                    } }
                } else {
                    file.delete()
                }
                sent++
            }
        }
        if (sent > 0) bump()
        return sent
    }

    private fun receipts(): Map<String, Receipt> {
        val text = runCatching { File(folder, RECEIPTS).readText() }.getOrNull() ?: return emptyMap()
        val root = Json.obj(text) ?: return emptyMap()
        return root.mapNotNull { (key, value) ->
            val entry = value as? Map<String, Any?> ?: return@mapNotNull null
            val state = entry.str("state") ?: return@mapNotNull null
            key to Receipt(entry.str("id"), state, entry.long("at") ?: 0L)
        }.toMap()
    }

    private fun saveReceipts(all: Map<String, Receipt>) {
        val file = File(folder, RECEIPTS)
        // Only the KEPT (20) newest receipts by time survive. Older calls then report no status,
        // and the button falls back to OFFERED.
        val kept = all.entries.sortedByDescending { it.value.atMs }.take(KEPT)
            .associate { it.key to mapOf("id" to it.value.id, "state" to it.value.state, "at" to it.value.atMs) }
        write(file, MiniJson.encode(kept))
    }

    private fun noteReceipt(callId: String, id: String) {
        val all = receipts().toMutableMap()
        all[callId] = Receipt(id, SupportStatus.Received.raw, nowMs())
        saveReceipts(all)
    }

    fun status(callId: String): SupportStatus? = synchronized(lock) {
        // A pending file wins over any stored receipt, so a retap after sending shows Queued
        // again.
        if (pendingFiles().any { bodyOf(it)?.str("callId") == callId }) return SupportStatus.Queued
        val state = receipts()[callId]?.state
        when (state) {
            SupportStatus.Received.raw -> SupportStatus.Received
            SupportStatus.SupportHasIt.raw -> SupportStatus.SupportHasIt
            else -> null
        }
    }

    /** Poll for receipt updates. True when a receipt moved to [SupportStatus.SupportHasIt]. */
    suspend fun refresh(): Boolean {
        var changed = false
        val snapshot = synchronized(lock) { receipts() }
        for ((callId, receipt) in snapshot) {
            // Only Received receipts are polled. SupportHasIt is final, so it is never asked
            // again.
            if (receipt.state != SupportStatus.Received.raw) continue
            val id = receipt.id ?: continue
            if (id.isEmpty()) continue
            val state: String
            try {
                state = check(id) ?: continue
            } catch (e: SwitchboardError) {
                continue
            }
            if (state == SupportStatus.SupportHasIt.raw) {
                synchronized(lock) {
                    val all = receipts().toMutableMap()
                    // The receipts were read again under the lock. Update only if the id is
                    // unchanged, because a new upload during check may have replaced it.
                    if (all[callId]?.id == id) {
                        all[callId] = receipt.copy(state = SupportStatus.SupportHasIt.raw)
                        saveReceipts(all)
                        changed = true
                    }
                }
            }
        }
        if (changed) bump()
        return changed
    }

    /** Persist [bundle] as the last call. False only on I/O breakdown. */
    fun remember(callId: String, bundle: Map<String, Any?>): Boolean = synchronized(lock) {
        try {
            write(File(folder, LAST), MiniJson.encode(linkedMapOf("callId" to callId, "bundle" to bundle)))
            true
        } catch (e: java.io.IOException) {
            false
        }
    }

    fun last(): Pair<String, Map<String, Any?>>? = synchronized(lock) {
        val text = runCatching { File(folder, LAST).readText() }.getOrNull() ?: return null
        val obj = Json.obj(text) ?: return null
        val id = obj.str("callId") ?: return null
        val bundle = obj.map("bundle") ?: emptyMap()
        id to bundle
    }

    /** When this app last asked support about [callId]. */
    fun askedAt(callId: String): Long? = synchronized(lock) {
        // A missing or unreadable file is parsed as "". It is treated as having no entry only when
        // Json.obj yields null.
        val root = Json.obj(runCatching { File(folder, ASKED).readText() }.getOrNull() ?: "") ?: return@synchronized null
        root.long(callId)
    }

    private fun noteAsked(callId: String) {
        val root = Json.obj(runCatching { File(folder, ASKED).readText() }.getOrNull() ?: "") ?: emptyMap<String, Any?>()
        val all = root.mapValues { (it.value as? Number)?.toLong() ?: 0L }.toMutableMap()
        all[callId] = nowMs()
        val file = File(folder, ASKED)
        // Like receipts, asked times are capped at the 20 most recent callIds.
        val kept = all.entries.sortedByDescending { it.value }.take(KEPT).associate { it.key to it.value }
        write(file, MiniJson.encode(kept))
    }

    // SupportPort: button state and phrasing.

    override fun button(callId: String?): SupportButton {
        val id = callId ?: return SupportButton.OFFERED
        return when (status(id)) {
            SupportStatus.Queued -> SupportButton.QUEUED
            SupportStatus.Received -> SupportButton.SENT
            SupportStatus.SupportHasIt -> SupportButton.SUPPORT_HAS_IT
            null -> SupportButton.OFFERED
        }
    }

    override fun line(callId: String?): String {
        // With no call id, the most recent outside ref is used. The outside wording applies when
        // there is no call id or the id carries an outside kind prefix.
        val id = callId ?: lastOutsideId()
        // No call id means the last non-call path is meant.
        val outside = callId == null || OUTSIDE_KINDS.any { callId.startsWith("$it-") }
        // No status means nothing is queued or recorded, so the offer phrasing is shown.
        val state = id?.let { status(it) } ?: return if (outside)
            "What happened on this phone goes with it. You don't have to explain anything."
        else
            "This call's measurements go with it. You don't have to explain anything."
        return when (state) {
            SupportStatus.Queued -> "Saved. Waiting to send to HON support."
            else -> if (outside) Words.supportLineOutside(state) else Words.supportLine(state)
        }
    }

    /**
     * Queue [callId]'s measurements and try to send them right away.
     * [onWaiting] runs when something is still pending afterwards.
     */
    override suspend fun contact(callId: String) {
        val bundle = bundleFor(callId)
            ?: last()?.takeIf { it.first == callId }?.second
            ?: mapOf("outcome" to "unknown")
        try {
            enqueue(callId, bundle)
        } catch (e: java.io.IOException) {
            // The bundle could not be written, so skip the flush and the waiting notice.
            return
        }
        bump()
        flush()
        // Anything left after the flush means a retry is needed, for example when not signed in or
        // after a SwitchboardError.
        if (pending.isNotEmpty()) onWaiting()
    }

    /**
     * Open a non-call support path and enqueue a measurement-only bundle
     * whose id/status the sheet can resolve like a call.
     *
     * @param kind pairing | sign-in | invite | upload | ring | salvage
     */
    override suspend fun contactOutside(kind: String, code: String?, name: String?): String? {
        // The id is prefixed with the kind, so line() can later recognise it as an outside path.
        val id = newId(kind)
        val clean = code?.trim().orEmpty()
        val bundle = linkedMapOf<String, Any?>("kind" to kind, "app" to appInfo(), "at" to Instant.ofEpochMilli(nowMs()).toString())
        if (clean.isNotEmpty()) bundle["code"] = clean
        if (!name.isNullOrEmpty()) bundle["name"] = name
        try {
            enqueue(id, bundle)
        } catch (e: java.io.IOException) {
            return null
        }
        // This is set only after the bundle is on disk, so lastOutsideId never names an unqueued
        // ref.
        lastOutside = id
        bump()
        flush()
        if (pending.isNotEmpty()) onWaiting()
        return id
    }

    /** Keeps Hon's report for [callId] under [key]; [sendWaiting] sends it. */
    override fun fileCall(key: String, callId: String, bundle: Map<String, Any?>?): Boolean {
        enqueue(callId, (bundle ?: mapOf("outcome" to "unknown")) + ("key" to key))
        bump()
        return true
    }

    /** Keeps a report with no call behind it under a fresh ref of its [kind], like [contactOutside]. */
    override fun fileOutside(key: String, kind: String, name: String?, about: String?, failure: String?): String? {
        val id = newId(kind)
        val bundle = linkedMapOf<String, Any?>("kind" to kind, "key" to key, "app" to appInfo(), "at" to Instant.ofEpochMilli(nowMs()).toString())
        if (!name.isNullOrEmpty()) bundle["name"] = name
        about?.let { bundle["about"] = it }
        failure?.let { bundle["failure"] = it }
        enqueue(id, bundle)
        lastOutside = id
        bump()
        return id
    }

    override suspend fun sendWaiting() {
        flush()
        if (pending.isNotEmpty()) onWaiting()
    }

    override suspend fun joinUpload(callId: String?) {
        val evidence = callId?.let { recordingEvidence() } ?: return
        synchronized(lock) {
            val file = pendingFiles().firstOrNull { bodyOf(it)?.str("callId") == callId } ?: return
            val stored = bodyOf(file) ?: return
            write(file, body(callId, stored + ("uploads" to evidence), (stored.long("taps") ?: 1).toInt()))
        }
    }

    /** A report whose trouble went away before it was sent is dropped unsent. */
    override fun cleared(key: String) {
        synchronized(lock) { pendingFiles().filter { bodyOf(it)?.str("key") == key }.forEach { it.delete() } }
        bump()
    }

    override fun isReported(key: String): Boolean = synchronized(lock) {
        pendingFiles().any { bodyOf(it)?.str("key") == key }
    }

    private fun bump() {
        _revision.update { it + 1 }
    }

    private fun bodyOf(file: File): Map<String, Any?>? =
        runCatching { file.readText() }.getOrNull()?.let { Json.obj(it) }

    private fun body(callId: String, bundle: Map<String, Any?>, taps: Int): String {
        val out = LinkedHashMap<String, Any?>(bundle)
        out["callId"] = callId
        out["taps"] = taps
        return MiniJson.encode(out)
    }

    private fun write(file: File, text: String) {
        val tmp = File(folder, ".tmp-" + UUID.randomUUID())
        tmp.writeText(text)
        // Write to a temp file in the same folder, then rename, so a reader never sees a
        // half-written bundle. If the rename fails because the target exists, delete it and rename
        // again; a crash between the two steps leaves no target, only the temp file.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    companion object {
        private const val LAST = "last-call.json"
        private const val RECEIPTS = "receipts.note"
        private const val ASKED = "asked.note"
        private const val KEPT = 20
        private val OUTSIDE_KINDS = listOf("pairing", "sign-in", "invite", "upload", "ring", "salvage")

        /** Pairing and sign-in bundles may be sent without being signed in. */
        fun isUnpaired(body: Map<String, Any?>): Boolean =
            body.str("kind") == "pairing" || body.str("kind") == "sign-in"
    }
}
