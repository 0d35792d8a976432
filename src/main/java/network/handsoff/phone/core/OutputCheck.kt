package network.handsoff.phone.core

/**
 * What we believe we are playing into, turned into the words on a card.
 */
object OutputCheck {
    /**
     * Route and volume are different facts and both can be wrong while the other is right -- a handset reads full volume and is still a handset.
     */
    fun problem(
        route: OutputRoute,
        headphonesAtStart: Boolean,
        speakerChosen: Boolean,
        volume: Float,
    ): OutputProblem? {
        // Volume is checked first, so a muted-low output reports VolumeOff even when the route is
        // also wrong, e.g. 0.05 on the handset.
        if (volume < MIN_AUDIBLE) return OutputProblem.VolumeOff

        return when (route) {
            // What we asked for is what we get.
            OutputRoute.Headphones -> null
            // Speaker is a fault only when it was not chosen and headphones were there at the
            // start; without headphones there was nowhere better to play.
            OutputRoute.Speaker -> if (speakerChosen) null else {
                // Headphones were there and were not chosen.
                if (headphonesAtStart) OutputProblem.SoundOnPhone else null
            }
            // Headphones were there at the start and sound now comes from the handset.
            OutputRoute.Receiver -> if (headphonesAtStart) OutputProblem.SoundOnPhone else null
        }
    }

    /** Below this the volume counts as off. */
    private const val MIN_AUDIBLE = 0.1f
}
