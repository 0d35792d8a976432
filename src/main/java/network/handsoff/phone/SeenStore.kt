package network.handsoff.phone

/** Tracks which call ids have already been seen. */
interface SeenStore {
    /** marks [callId] seen; true if it was NOT seen before */
    fun markIfNew(callId: String): Boolean
}
