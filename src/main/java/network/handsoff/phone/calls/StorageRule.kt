package network.handsoff.phone.calls

import java.io.File

// Whether there is enough free space for another recording or summary.
internal object StorageRule {
    // 300 MB.
    internal const val MINIMUM_FREE_BYTES: Long = 300L * 1024 * 1024

    /**
     * Volatile because the volume may be set on one thread and read on another.
     */
    @Volatile
    var volume: File? = null

    // Unknown free space counts as room.
    fun hasRoom(freeBytes: Long?): Boolean =
        freeBytes == null || freeBytes >= MINIMUM_FREE_BYTES

    // Null when no volume is set or it does not exist.
    fun freeBytes(): Long? {
        val directory = volume ?: return null
        // A missing directory reports zero usable space, which would wrongly read as full.
        if (!directory.exists()) return null
        return directory.usableSpace
    }
}
