/*
 * Keeps pending stop cutoffs as a JSON list in the key-value store and sends them to the host on
 * flush. record, forget and waiting share one lock around each read-modify-write of that list, and
 * unsavedNow tracks whether the latest write was durable. flush drains a snapshot and removes each
 * cutoff the host answered with a final status.
 */
package network.handsoff.phone.calls

import kotlinx.coroutines.sync.Mutex
import network.handsoff.phone.MiniJson

/** Durable copy of stop cutoffs until the host accepts them.
 *  Writes are serialised in-process; [record] reports whether a cutoff was persisted. */
class CutoffOutbox(
	private val kv: KeyValueStore,
	private val send: suspend (StopCutoff) -> Int,
) : CutoffSink {
	@Volatile private var unsavedNow = false
	private val lock = Any()
	private val flushing = Mutex()

	/** Store one cutoff. Returns whether it is persisted. For the same
	 *  call/peer only the earliest cutoff is kept. */
	override fun record(cutoff: StopCutoff): Boolean =
		synchronized(lock) {
			val all = read().toMutableList()
			val index = all.indexOfFirst { it.callId == cutoff.callId && it.peerId == cutoff.peerId }
			if (index >= 0) {
				// A later or equal cutoff changes nothing; the result then reflects the last
				// write's durability.
				if (cutoff.atEpochMs >= all[index].atEpochMs) return !unsavedNow
				all[index] = cutoff
			} else {
				all += cutoff
			}
			write(all)
		}

	val waiting: List<StopCutoff> get() = synchronized(lock) { read() }

	override val unsaved: Boolean get() = unsavedNow

	override fun retrySaves(): Boolean {
		// Only after a failed write does it ask the store to retry pending saves; success clears
		// the flag.
		if (unsavedNow && kv.retryPending()) unsavedNow = false
		return !unsavedNow
	}

	override suspend fun flush() {
		retrySaves()
		// A second concurrent flush returns at once instead of waiting.
		if (!flushing.tryLock()) return
		try {
			for (cutoff in waiting) {
				val status =
					try {
						send(cutoff)
					} catch (
						failure: SwitchboardError,
					) {
						failure.status
					}
				// 2xx, 400 and 403 drop the cutoff as settled; any other status keeps it for a
				// later flush.
				if (status in 200..299 || status == 400 || status == 403) forget(cutoff)
			}
		} finally {
			flushing.unlock()
		}
	}

	/** Forget exactly this cutoff. Other entries remain untouched. */
	private fun forget(cutoff: StopCutoff) {
		synchronized(lock) {
			val kept = read().filter { it != cutoff }
			write(kept)
		}
	}

	/**
	 * A missing key gives an empty list; items lacking any field are skipped.
	 */
	private fun read(): List<StopCutoff> =
		kv.get(KEY)?.let { raw ->
			Json.list(raw)?.mapNotNull { item ->
				val m = item as? Map<*, *> ?: return@mapNotNull null
				StopCutoff(
					callId = m.str("call") ?: return@mapNotNull null,
					peerId = m.str("peer") ?: return@mapNotNull null,
					atEpochMs = m.long("at") ?: return@mapNotNull null,
					seconds = m.double("seconds") ?: return@mapNotNull null,
				)
			}
		} ?: emptyList()

	private fun write(all: List<StopCutoff>): Boolean {
		val encoded =
			all.map {
				mapOf(
					"call" to it.callId,
					"peer" to it.peerId,
					"at" to it.atEpochMs,
					"seconds" to it.seconds,
				)
			}
		val durable = kv.put(KEY, MiniJson.encode(encoded))
		unsavedNow = !durable
		return durable
	}

	private companion object {
		const val KEY = "cutoffs.waiting"
	}
}
