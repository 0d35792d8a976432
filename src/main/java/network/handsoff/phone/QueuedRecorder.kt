package network.handsoff.phone

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.floor
import kotlin.math.max

/**
 * Records [PcmChunk]s through a bounded queue: [push] only enqueues, and a daemon writer
 * thread drains the queue into the [ChunkSink]. Chunks are trimmed to the consent window
 * and kept out of call gaps (holds), both when pushed and again when drained.
 * When held memory would exceed [retentionBytes] the chunk is rejected and the take is
 * marked failed; write failures mark it failed as well. [onFailure] reports both.
 *
 * [pause] makes the recorder refuse new material; the writer keeps draining what is
 * already queued.
 */
open class QueuedRecorder(
    private val sink: ChunkSink,
    // Consent window; [openFrom] opens a waiting window and [stopAccepting] closes it.
    private var window: ConsentWindow = ConsentWindow.WHOLE_CALL,
    // Held-memory backstop for queued audio, in bytes ([BYTES_PER_SAMPLE] per sample).
    private val retentionBytes: Long = RETENTION_BYTES,
    name: String = "p3-writer",
    // Largest gap (seconds) between written intervals that [cover] still merges into one.
    private val mergeGap: Double = 0.02,
    // Called outside the lock when the take has failed: held memory overflowed, a buffer
    // was lost or failed to write, or the sink failed to close.
    private val onFailure: () -> Unit = {},
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {

    private var dropped = 0
    private var writeFailed = false

    // Chunks refused by the window, a pause or a call gap; counted apart from [dropped].
    private var refused = 0

    /**
     * Set when a push would exceed the held-memory backstop. The take is then treated as
     * failed and discarded by the owner.
     */
    private var overflowed = false
    private val failed get() = writeFailed || overflowed
    private val lock = ReentrantLock()
    private val wake = lock.newCondition()
    private val sinkLock = ReentrantLock()
    private val queue: ArrayDeque<PcmChunk> = ArrayDeque()
    private var paused = false
    private var closing = false
    private var probeQueued = 0
    private var probeWritten = 0
    private var lastWriteMs = nowMs()

    // While the sink reports NOT_READY, the chunk goes back to the head of the queue and is
    // retried after notReadyUntilMs. Once closing, a chunk that stays not ready for
    // NOT_READY_CLOSE_GRACE_MS is dropped.
    private var notReadySinceMs = 0L
    private var notReadyUntilMs = 0L
    private var probeFailed = false
    private val covered: MutableList<DoubleArray> = mutableListOf()
    private var frames = 0L
    private var lastFrameMs: Long? = null
    private var rate = 0
    private var rateChanges = 0
    private var unhealthyAtClose = false
    private var closePending = false
    private var fileRate = 0
    private val gaps: MutableList<CallGap> = mutableListOf()

    // Spans during which recording was authorized (window open, not paused, not on hold).
    // A still-open span has NaN as its end.
    private val authorized: MutableList<DoubleArray> = mutableListOf()

    // Bytes of queued non-probe audio.
    private var held = 0L

    // A hold is open while the last gap has no end.
    private val holding: Boolean get() = gaps.lastOrNull()?.end == null && gaps.isNotEmpty()

    /** Trims [c] to the consent window and outside the call gaps. Returns [c] itself when nothing is cut, a trimmed copy otherwise, and null when nothing survives.
     * */
    private fun kept(c: PcmChunk): PcmChunk? {
        // A chunk with no rate, samples or channels cannot be cut by sample index, so it is kept
        // or refused whole by the window and the gaps.
        if (c.sampleRate <= 0 || c.samples.isEmpty() || c.channels < 1) return if (window.admits(c) && gaps.none{it.overlaps(c.t, c.t+c.duration)}) c else null
        var a = maxOf(c.t, window.from)
        var b = c.t + c.duration
        window.until?.let { b = minOf(b, it) }
        for (g in gaps.sortedBy { it.start }) {
            if (!g.overlaps(a, b)) continue
            if (g.start <= a) {
                // A gap that covers the current start moves the start past the gap; an open gap
                // (no end) pushes it to infinity, so nothing after it survives.
                a = g.end ?: Double.POSITIVE_INFINITY
            } else {
                // A gap starting inside the span cuts at its start, and any audio after that gap
                // is dropped with it.
                b = g.start
            }
        }
        if (b <= a) return null
        val first = firstKeptSample(c.t, c.sampleRate, c.frames, a)
        // The 1e-9 keeps floating error from losing a frame: a 1 s chunk at 16000 Hz whose product
        // reads 15999.9999999 still gives 16000.
        val last = if (b >= c.t + c.duration) c.frames else minOf(c.frames, floor((b - c.t) * c.sampleRate + 1e-9).toInt())
        if (last <= first) return null
        // The trimmed start never precedes the kept window edge, even if the first sample's time
        // rounds below it.
        val start = maxOf(a, c.t + first.toDouble() / c.sampleRate)
        // Returning the same instance when nothing is cut avoids copying the sample array.
        return if (first == 0 && last == c.frames && start == c.t) c
        else PcmChunk(
            start, c.sampleRate, c.channels,
            c.samples.copyOfRange(first * c.channels, last * c.channels),
        )
    }

    /** Refuses new chunks until [resume]; chunks already queued are still drained.
     * [at] closes the current authorized span.
     * */
    fun pause(at: Double = Double.NaN) = lock.withLock { paused = true; reconcileAuthorized(at) }

    /** Undoes [pause]. Restarts the stall clock so the paused time doesn't read as a stall.
     * */
    fun resume(at: Double = Double.NaN) = lock.withLock {
        if (paused) {
            lastWriteMs = nowMs()
        }
        paused = false
        reconcileAuthorized(at)
    }

    /** True when not paused, not on hold, and the window is open and not waiting for a start.
     * */
    val isOpen: Boolean get() = lock.withLock { !paused && !holding && window.until == null && !waiting }

    /** Stops admitting audio from [t] on. The window cannot be opened again afterwards.
     * */
    fun stopAccepting(t: Double) = lock.withLock {
        // The end only moves earlier: a later t never reopens or extends a closed window.
        window = ConsentWindow(window.from, window.until?.let { minOf(it, t) } ?: t)
        reconcileAuthorized(t)
    }

    fun openFrom(t: Double) = lock.withLock {
        // Only a waiting window that was never stopped can be opened.
        if (waiting && window.until == null) {
            window = ConsentWindow(t, null)
            lastWriteMs = nowMs()
            reconcileAuthorized(t)
        }
    }

    val framesWritten: Long get() = lock.withLock { frames }
    val droppedBuffers: Int get() = lock.withLock { dropped }

    /** Whether the take must be discarded (a write that failed or the backstop overflowed). */
    val hasFailed: Boolean get() = lock.withLock { failed }

    /**
     * Duration of chunks rejected at [push] because held memory would have exceeded the
     * backstop.
     */
    private var rejectedSeconds = 0.0
    // Rounded to the nearest millisecond: 0.0125 s reads 13 ms.
    val rejectedMs: Long get() = lock.withLock { Math.round(rejectedSeconds * 1000.0) }

    /** Bytes currently held for not-yet-written work. */
    val heldBytes: Long get() = lock.withLock { held }

    /** True when [finish] timed out before the writer thread ended. */
    val closingPending get() = lock.withLock { closePending }

    /** Moves the sink's file. False when the sink can't be relocated. */
    fun relocate(file: File): Boolean = (sink as? Relocatable)?.let { it.relocate(file); true } ?: false

    /** Only enqueues; the writer thread does the writing. */
    fun push(chunk: PcmChunk) {
        var failed = false
        lock.withLock {
            if (closing) return
            val k = if (paused) null else kept(chunk)
            if (k == null) { refused++; return }
            // Four bytes per sample, matching BYTES_PER_SAMPLE.
            val bytes = k.samples.size * BYTES_PER_SAMPLE
            if (held + bytes > retentionBytes) {
                // Rejected: the take is marked failed, and reported once.
                rejectedSeconds += k.duration
                // Later rejected chunks still add to rejectedSeconds but do not report again.
                if (!overflowed) { overflowed = true; failed = true }
            } else {
                held += bytes
                queue.addLast(k)
                wake.signal()
            }
        }
        // The callback runs after the lock is released so it can call back into the recorder.
        if (failed) onFailure()
    }

    /**
     * Queues a probe chunk. At drain it bypasses the window, the gaps and the held-memory
     * backstop. Refused once a close is in progress or after a write failure; [probeStatus]
     * reports the outcome.
     */
    fun offerProbe(chunk: PcmChunk): Boolean = lock.withLock {
        if (closing || writeFailed) return@withLock false
        probeQueued++
        queue.addLast(if (chunk.probe) chunk else PcmChunk(chunk.t, chunk.sampleRate, chunk.channels, chunk.samples, probe = true))
        wake.signal()
        return@withLock true
    }

    /** Probe counters, read under the lock. */
    fun probeStatus(): ProbeStatus = lock.withLock { ProbeStatus(probeQueued, probeWritten, probeFailed || writeFailed) }

    /**
     * Records [buffers] that were lost before they reached this recorder. Marks the take
     * overflowed (failed) and notifies [onFailure].
     */
    fun noteStartupLoss(buffers: Int) {
        lock.withLock { overflowed = true; dropped += buffers }
        onFailure()
    }

    /**
     * Marks the take failed, counts one dropped buffer and notifies [onFailure].
     */
    fun markFailed() {
        lock.withLock { writeFailed = true; dropped++ }
        onFailure()
    }

    fun setHold(held: Boolean, at: Double) = lock.withLock {
        val current = gaps.lastOrNull()
        when {
            // A second hold while one is open, or a release with none open, is ignored.
            held && (current == null || current.end != null) -> gaps.add(CallGap(at, null, "hold"))
            !held && current != null && current.end == null -> {
                gaps[gaps.lastIndex] = current.copy(end = at)
                // Restart the stall clock so the hold doesn't read as a stall.
                lastWriteMs = nowMs()
            }
        }
        reconcileAuthorized(at)
    }

    /** Opens or closes the last authorized span at [at] to match the current state: authorized
     * means the window is open and not waiting, the recorder is not paused, and no hold is
     * open. A NaN [at] leaves the spans unchanged. */
    private fun reconcileAuthorized(at: Double) {
        if (at.isNaN()) return
        val want = !waiting && window.until == null && !paused && !holding
        val open = authorized.lastOrNull()
        val opening = open != null && open[1].isNaN()
        if (want && !opening)
            // A span never starts before the window does.
            authorized.add(doubleArrayOf(maxOf(at, window.from), Double.NaN))
        else if (!want && opening) {
            val end =
                minOf(
                    at,
                    window.until ?: at,
                )
            // A span that would end at or before its start is removed rather than kept empty.
            if (end <= open[0] + 1e-9) authorized.removeAt(authorized.lastIndex)
            else open[1] = end
        }
    }

    fun authorizedIntervals(): List<List<Double>> = lock.withLock {
        authorized.map { a -> if (a[1].isNaN()) listOf(a[0]) else listOf(a[0], a[1]) }
    }

    private val waiting get() = window.from == Double.POSITIVE_INFINITY
    // Stalled also needs input expected, no pause, no hold, not closing and an open window, so
    // idle periods don't read as stalls.
    private val stalled get() = lock.withLock { inputExpected && !paused && !holding && !closing && (window.until == null) && !waiting && nowMs() - lastWriteMs >= STALL_MS }
    fun summary(): RecordingSummary = lock.withLock { RecordingSummary(frames, dropped, refused, failed, rate, covered.map { listOf(it[0], it[1]) }, rateChanges, authorized = authorizedIntervals(), rejectedMs = rejectedMs) }
    private var inputExpected = true

    /** Sets whether live input is expected; a stall only counts while it is. Expecting input again restarts the stall clock. */
    fun inputExpected(expected: Boolean) = lock.withLock {
        if (expected && !inputExpected) lastWriteMs = nowMs()
        inputExpected = expected
    }

    val canRelocate: Boolean get() = sink is Relocatable
    val writing: Boolean
        get() = lock.withLock {
            !failed && dropped == 0 && !closing && !paused && !holding && window.until == null && !waiting && lastFrameMs?.let { (nowMs() - it < WRITING_WINDOW_MS) } == true
        }
    val mayBeWriting: Boolean get() = lock.withLock { !failed && !closing && !holding && window.until == null && !waiting }

    /** True once frames were written and the take is healthy: not failed, nothing dropped,
     * not closing, the window not closed, and not stalled. Takes the lock because [stalled]
     * does.
     */
    val open: Boolean get() = lock.withLock { frames > 0 && !failed && dropped == 0 && !closing && (window.until == null) && !stalled }

    /**
     * True when the take failed, lost buffers, was already unhealthy when [finish] began,
     * or is stalled. The value latched at [finish] stays for the recorder's lifetime.
     */
    val unhealthy: Boolean get() = lock.withLock { failed || dropped > 0 || unhealthyAtClose || stalled }
    val queued: Int get() = lock.withLock { queue.size }

    @Throws(InterruptedException::class)
    open fun finish(timeoutMs: Long = 20_000L): RecordingSummary {
        lock.withLock {
            // Latch the health before closing; [unhealthy] keeps reading this afterwards.
            if (!closing) unhealthyAtClose = try { unhealthy } catch (_: Throwable) { true }
            closing = true
            wake.signalAll()
        }
        // After the timeout the summary may be read while the writer is still draining.
        thread.join(timeoutMs)
        // The writer is still busy past the timeout.
        if (thread.isAlive) lock.withLock { closePending = true }
        return summary()
    }

    // The writer starts inside construction, so this must stay after every field that run() reads;
    // declared earlier, it could see them uninitialized.
    private val thread = Thread({ run() }, name).apply { isDaemon = true; start() }

    /** True once the writer thread has ended (after closing the sink). */
    val exited get() = !thread.isAlive

    /** Blocks until the writer thread has ended. */
    @Throws(InterruptedException::class)
    fun awaitExit() = thread.join()

    /**
     * Runs [block] under the sink lock, so the writer cannot write meanwhile. [block] is told
     * whether anything has been written yet (frames, probes, or a file rate set).
     * Returns null without evaluating [block] when the writer stays busy past [waitMs].
     */
    fun <T> whileIdle(waitMs: Long, block: (written: Boolean) -> T): T? {
        if (!sinkLock.tryLock(waitMs, TimeUnit.MILLISECONDS)) return null
        try {
            // The state lock is taken inside the sink lock only here; the writer never holds both,
            // so there is no lock-order cycle.
            return block(lock.withLock { frames + probeWritten > 0L || fileRate != 0 })
        } finally {
            sinkLock.unlock()
        }
    }

    private fun run() {
        try {
            while (true) {
                lateinit var chunk: PcmChunk
                lateinit var out: PcmChunk
                var skip = false
                var retry = false
                lock.withLock {
                    // The timed wait re-checks closing even if a signal was missed.
                    while (queue.isEmpty() && !closing) wake.await(250L, TimeUnit.MILLISECONDS)
                    // Leaving run here (queue empty and closing) falls into the finally, which
                    // closes the sink.
                    if (queue.isEmpty()) return
                    // Not ready: leave the chunk queued and wait out the park instead of dropping.
                    // Bounded so a close still drains or times out quickly.
                    if (notReadyUntilMs > nowMs()) {
                        // Awaiting releases the lock, so push and close can proceed during the
                        // park.
                        wake.await(10L, TimeUnit.MILLISECONDS)
                        retry = true
                        return@withLock
                    }
                    chunk = queue.removeFirst()
                    // Gate the live (non-probe) backlog again at drain: window end and holds.
                    // A probe bypasses. Null → skip the write (counts refused).
                    val k = if (chunk.probe) chunk else kept(chunk)
                    // A skipped chunk still needs a value in out; it is never written.
                    out = k ?: chunk
                    skip = (k == null || writeFailed)
                    // A skipped chunk releases its held bytes.
                    if (skip) {
                        // Probes were never added to held, so only live chunks give bytes back.
                        held -= if (chunk.probe) 0L else chunk.samples.size * BYTES_PER_SAMPLE
                        if (chunk.probe) probeFailed = true
                        else if (k == null) refused++
                        else dropped++
                    }
                }
                if (retry || skip) continue
                val (forFile, reencoded) = lock.withLock {
                    // The file rate is read under the lock; the first written chunk fixes it, and
                    // later chunks at other rates are resampled to it.
                    if (fileRate != 0 && out.sampleRate != fileRate) out.resampledTo(fileRate) to true
                    else out to false
                }
                val result =
                    sinkLock.withLock {
                        try { sink.write(forFile) } catch (_: Throwable) { WriteResult.FAILED }
                    }
                var parkedTooLong = false
                lock.withLock {
                    // Probes bypass the held-memory backstop.
                    val bytes = if (chunk.probe) 0L else chunk.samples.size * BYTES_PER_SAMPLE
                    when (result) {
                        WriteResult.WRITTEN -> {
                            held -= bytes
                            notReadySinceMs = 0L
                            // Once fileRate is set it never changes; until then the written
                            // chunk's own rate becomes it.
                            rate = fileRate.takeIf { it != 0 } ?: forFile.sampleRate.also { fileRate = it }
                            if (chunk.probe) probeWritten++
                            else {
                                if (reencoded) rateChanges++
                                frames += forFile.frames
                                if (forFile.frames > 0) lastFrameMs = nowMs().also { lastWriteMs = it }
                                cover(out.t, out.t + out.duration)
                            }
                        }
                        // Not ready: put the chunk back at the head and retry shortly. While
                        // closing, give up once it has been not ready for the grace period.
                        WriteResult.NOT_READY -> {
                            // Zero means no not-ready episode is running, so the start time is
                            // kept at least 1.
                            if (notReadySinceMs == 0L) notReadySinceMs = nowMs().coerceAtLeast(1L)
                            // Outside a close a not-ready chunk is retried without limit.
                            if (closing && (nowMs() - notReadySinceMs) >= NOT_READY_CLOSE_GRACE_MS) {
                                parkedTooLong = true
                                held -= bytes
                                if (chunk.probe) probeFailed = true else dropped++
                            } else {
                                // Back at the head keeps write order; its held bytes stay counted
                                // until it is written or dropped.
                                queue.addFirst(chunk)
                                notReadyUntilMs = nowMs() + NOT_READY_RETRY_MS
                            }
                        }
                        // Hard failure: release the bytes and mark the take failed; later chunks
                        // are skipped. The owner notices through [onFailure].
                        WriteResult.FAILED -> {
                            // Reusing this flag makes the failure reported outside the lock, like
                            // the close-grace drop.
                            parkedTooLong = true
                            held -= bytes
                            // Later chunks then skip at drain and release their held bytes there.
                            writeFailed = true
                            if (chunk.probe) probeFailed = true else dropped++
                        }
                    }
                }
                if (parkedTooLong) onFailure()
            }
        } finally {
            // The writer thread always closes the sink; a failed close marks the take failed.
            try { sink.close() } catch (_: Throwable) {
                lock.withLock { writeFailed = true }
                onFailure()
            }
        }
    }

    private fun cover(a: Double, b: Double) {
        val last = covered.lastOrNull()

        // Extend the last covered span when [a] follows it within [mergeGap] and no call gap
        // lies between them; otherwise start a new span.
        if (last != null && a - last[1] <= mergeGap) {
            // A call gap between the spans keeps them apart even when they are within mergeGap.
            if (gaps.any { it.overlaps(last[1], a) })
                covered.add(doubleArrayOf(a, b))
            else
                last[1] = max(last[1], b)
        } else
            covered.add(doubleArrayOf(a, b))
    }

    companion object {
        // Not-ready grace while closing, and retry interval.
        private const val NOT_READY_CLOSE_GRACE_MS = 2_000L
        private const val NOT_READY_RETRY_MS = 20L

        // The health windows: writes stalled this long read unhealthy; "recent frames" reads
        // [WRITING_WINDOW_MS].
        private const val STALL_MS = 3_000L
        const val WRITING_WINDOW_MS = 1_000L

        const val BYTES_PER_SAMPLE = 4L

        /**
         * Default held-memory backstop: three minutes of 16 kHz audio at
         * [BYTES_PER_SAMPLE] bytes per sample.
         */
        const val RETENTION_BYTES = 11_520_000L
    }
}
