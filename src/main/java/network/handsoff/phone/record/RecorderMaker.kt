package network.handsoff.phone.record

import network.handsoff.phone.ChunkSink
import network.handsoff.phone.ConsentWindow
import network.handsoff.phone.QueuedRecorder

/** Builds the recorder that writes a call's audio into a [ChunkSink]. */
fun interface RecorderMaker {
    /**
     * onFailure signals a recording failure to the caller; nowMs supplies the time source.
     */
    fun make(
        sink: ChunkSink,
        window: ConsentWindow,
        name: String,
        onFailure: () -> Unit,
        nowMs: () -> Long,
    ): QueuedRecorder
}
