package network.handsoff.phone

/** Human name for an app-standby bucket value, so diagnostics are readable.
 *  Pure, so it is testable without the Android framework. */
object StandbyBucket {
    /**
     * Numbers follow the platform app-standby bucket constants; any other value keeps its number
     * in the name.
     */
    fun name(bucket: Int): String = when (bucket) {
        5 -> "exempted"
        10 -> "active"
        20 -> "working_set"
        30 -> "frequent"
        40 -> "rare"
        45 -> "restricted"
        50 -> "never"
        else -> "unknown($bucket)"
    }
}
