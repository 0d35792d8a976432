/*
 * Holds the latest hearing texts and lights in volatile fields that set writes and clear resets,
 * so any thread reads them without a lock; each field is written on its own, so a reader may see
 * values from two calls.
 */
package network.handsoff.phone

import network.handsoff.phone.core.Light

/**
 * Latest hearing lines and their lights for display, readable from any
 * thread.
 */
object HearingLive {
    @Volatile var they: String? = null
        private set
    @Volatile var you: String? = null
        private set
    @Volatile var theyLight: Light = Light.NotMeasured
        private set
    @Volatile var youLight: Light = Light.NotMeasured
        private set

    fun set(
        theyText: String,
        youText: String,
        theyDetail: String?,
        youDetail: String?,
        theyMeasured: Light = Light.NotMeasured,
        youMeasured: Light = Light.NotMeasured,
    ) {
        theyLight = theyMeasured
        youLight = youMeasured
        // listOfNotNull drops a null detail, so text "A" with detail "B" gives "A\nB", and with no
        // detail just "A".
        they = listOfNotNull(theyText, theyDetail).joinToString("\n")
        you = listOfNotNull(youText, youDetail).joinToString("\n")
    }

    /**
     * Returns every field to its starting value.
     */
    fun clear() {
        they = null
        you = null
        theyLight = Light.NotMeasured
        youLight = Light.NotMeasured
    }
}
