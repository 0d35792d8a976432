package network.handsoff.phone.record

import java.io.File

import network.handsoff.phone.ChunkSink

/**
 * Opens a [ChunkSink] at [file].
 */
fun interface SinkFactory {
    /**
     * onFirstSound receives a Double when the sink first detects sound.
     */
    fun open(file: File, fragmentMs: Long, onFirstSound: (Double) -> Unit): ChunkSink
}
