package network.handsoff.phone.core

/**
 * The two hearing lights, with how long ago each was last checked.
 */
data class HearingStatus(
    val theyHearYou: Light,
    val youHearThem: Light,
    val theyCheckedAgo: Double? = null,
    val youCheckedAgo: Double? = null,
)
