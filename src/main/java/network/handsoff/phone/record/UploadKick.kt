package network.handsoff.phone.record

/**
 * Starts one upload pass now. [arm] is an optional hook that does nothing
 * unless an implementation overrides it.
 */
interface UploadKick {
    /**
     * Runs a pass immediately rather than waiting for the schedule.
     */
    fun kick()

    fun arm() = Unit
}
