package network.handsoff.phone

/** Everything between a decoded, time-tagged chunk and whatever it lands in. */
interface ChunkSink {
    /**
     * Each call hands over one whole chunk and reports the result; close ends the sink.
     */
    fun write(chunk: PcmChunk): WriteResult
    fun close()
}
