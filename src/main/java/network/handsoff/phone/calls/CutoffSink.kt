/*
 * Contract for storing stop cutoffs durably and pushing them to the host; None accepts every
 * cutoff and stores nothing.
 */
package network.handsoff.phone.calls

/** Durable stop-cutoff persistence. */
interface CutoffSink {
    fun record(cutoff: StopCutoff): Boolean

    val unsaved: Boolean get() = false

    fun retrySaves(): Boolean = !unsaved

    suspend fun flush()

    object None : CutoffSink {
        override fun record(cutoff: StopCutoff): Boolean = true

        override suspend fun flush() {}
    }
}
