package network.handsoff.phone.calls

/**
 * Marks a recent trouble as seen only while the activity is resumed and the Home tab is
 * visible.
 */
class HomeTroubleVisibility(private val markSeen: () -> Unit) {
    /**
     * Both conditions are required; a trouble noticed while paused or on another tab stays unseen.
     */
    fun active(resumed: Boolean, homeVisible: Boolean) {
        if (resumed && homeVisible) markSeen()
    }

    /**
     * Same check as active, so a user returning to the screen can also mark it seen.
     */
    fun userPresent(resumed: Boolean, homeVisible: Boolean) = active(resumed, homeVisible)
}
