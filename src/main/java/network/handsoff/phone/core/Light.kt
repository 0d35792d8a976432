package network.handsoff.phone.core

sealed interface Light {
    data object Yes : Light

    /**
     * Loss is kept as a whole percent; LightLabel writes it into the light string, so 12 becomes
     * "weak:12".
     */
    data class Weak(val lossPercent: Int) : Light

    /** Not green, and we know why. */
    data class No(val reason: Reason) : Light

    /** They muted. Not a fault. */
    data object Muted : Light

    /**
     * We never measured. Neither a green nor a reddening fits; say so instead of
     * implying a call.
     */
    data object NotMeasured : Light

    /**
     * Only Yes is green; Weak, Muted and NotMeasured all read as not green.
     */
    val isGreen: Boolean get() = this == Yes
}
