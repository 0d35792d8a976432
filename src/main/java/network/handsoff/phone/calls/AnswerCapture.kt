package network.handsoff.phone.calls

import java.nio.ByteBuffer
import kotlin.collections.ArrayDeque
import kotlin.math.max
import network.handsoff.phone.seams.EndReason
import network.handsoff.phone.seams.PcmTap
import network.handsoff.phone.seams.RecordingHandle

/**
 * Keeps the start of a call's own audio, and its mute/hold edges, until a recording
 * handle is attached.
 *
 * Only 16-bit mono buffers are kept, and the buffer is bounded by buffer count, frame
 * count and a six-second window from the first arrival; anything past that is counted
 * as dropped.
 */
class AnswerCapture(private val zeroMs: Long) : PcmTap {
    private sealed interface Item {
        data class Sound(val bytes: ByteArray, val rate: Int, val frames: Int, val arrival: Long) : Item
        data class Control(val muted: Boolean, val held: Boolean, val seconds: Double, val cause: String) : Item
    }

    internal companion object {
        const val MAX_BUFFERS = 600
        /**
         * 600 buffers of 480 frames each, so 288,000 frames in all.
         */
        const val MAX_FRAMES = 600 * 480
        /**
         * Six seconds in nanoseconds, measured from the first kept buffer's arrival, not from
         * zeroMs.
         */
        const val MAX_WINDOW_NANOS = 6_000_000_000L
    }

    private val pending = ArrayDeque<Item>()

    private var frames = 0
    private var buffers = 0
    private var firstArrival: Long? = null
    private var latestControl: Item.Control? = null
    private var blocked = true
    private var target: RecordingHandle? = null
    private var sealed: EndReason? = null
    var dropped = 0
        private set

    @Synchronized
    fun control(muted: Boolean, held: Boolean, elapsedMs: Long, cause: String = "hold") {
        if (sealed != null) return
        // The newest edge decides blocking: sound is ignored while muted or held, whether buffered
        // or passed through.
        blocked = muted || held
        // Seconds since zeroMs, floored at 0.01 so an edge at or before zero still has a positive
        // time.
        val item = Item.Control(muted, held, max(0.01, (elapsedMs - zeroMs) / 1000.0), cause)
        latestControl = item
        // Once attached, edges go straight to the handle and nothing is queued.
        target?.let { bundle ->
            bundle.startupControl(item.muted, item.held, item.seconds, item.cause)
            return
        }

        // Controls have their own cap of 1200 queued items, separate from the sound limits.
        if (pending.size >= 1200) {
            dropped += 1
            return
        }
        pending.addLast(item)
    }

    @Synchronized
    override fun onData(
        data: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        arrivalElapsedNanos: Long,
    ) {
        // Sound arriving after sealing or while blocked is neither kept nor counted as dropped.
        if (sealed != null || blocked) return
        target?.let { active ->
            active.me.onData(data, bitsPerSample, sampleRate, channels, frames, arrivalElapsedNanos)
            return
        }

        // The size check assumes two bytes per frame, which holds only for 16-bit mono.
        if (bitsPerSample != 16 || channels != 1 || frames <= 0 || sampleRate <= 0 ||
            data.remaining() < frames * 2
        ) {
            dropped += 1
            return
        }
        // The six-second window starts at the first buffer that passes the format check.
        val start = firstArrival ?: arrivalElapsedNanos.also { firstArrival = it }
        if (buffers >= MAX_BUFFERS || this.frames + frames > MAX_FRAMES ||
            arrivalElapsedNanos - start > MAX_WINDOW_NANOS
        ) {
            dropped += 1
            return
        }

        val bytes = ByteArray(frames * 2)
        // Copies through a duplicate so the caller's buffer position is not moved.
        data.duplicate().get(bytes)
        pending.addLast(Item.Sound(bytes, sampleRate, frames, arrivalElapsedNanos))
        this.frames += frames
        buffers += 1
    }

    /** Returns false when a handle is already attached or the handle refuses the buffered start. */
    @Synchronized
    fun attach(h: RecordingHandle): Boolean {
        if (target != null) return false
        // On refusal the buffered start is thrown away and the handle is ended as FAILED.
        if (!h.keepOwnFromAnswer()) {
            pending.clear()
            h.end(EndReason.FAILED)
            return false
        }
        for (item in pending) {
            when (item) {
                is Item.Sound ->
                    h.me.onData(
                        ByteBuffer.wrap(item.bytes),
                        16,
                        item.rate,
                        1,
                        item.frames,
                        item.arrival,
                    )
                is Item.Control -> {
                    h.startupControl(item.muted, item.held, item.seconds, item.cause)
                }
            }
        }
        // The newest control may not be queued (the queue can be full), so replay it
        // when the queued controls did not end with it.
        if (pending.filterIsInstance<Item.Control>().lastOrNull() != latestControl) {
            latestControl?.let { h.startupControl(it.muted, it.held, it.seconds, it.cause) }
        }
        pending.clear()
        frames = 0
        buffers = 0
        // The drop count is reported after replay and is not reset, so later drops keep adding to
        // it.
        h.startupLoss(dropped)
        target = h
        // A seal that came before attach is delivered now, once the buffered start has been
        // replayed.
        sealed?.let { h.end(it) }
        return true
    }

    @Synchronized
    fun discard() {
        // Marks the capture FAILED, which blocks later input and hands FAILED to any handle
        // attached later.
        sealed = EndReason.FAILED
        pending.clear()
        frames = 0
        buffers = 0
    }

    @Synchronized
    fun seal(reason: EndReason) {
        if (sealed != null) return
        sealed = reason
        // A seal before attach only records the reason; attach passes it on.
        target?.end(reason)
    }
}
