package network.handsoff.phone.core

/**
 * muted and outputProblem default, so a report built without them reads as unmuted with no output
 * fault.
 */
data class PeerReport(
    val sentAt: Double,
    val micDigitalZero: Boolean,
    val mic: List<LevelSample>,
    val decodedOfYou: List<LevelSample>,
    val packetsOfYou: Long,
    val concealedOfYou: Float,
    /** Whether they muted. */
    val muted: Boolean = false,
    /** A problem their phone found with its own output, if any. */
    val outputProblem: OutputProblem? = null,
)
