/*
 * Per-direction health plus the sets of voices writing or open, both empty by default.
 */
package network.handsoff.phone.seams

data class RecordingHealth(
    val me: DirectionHealth,
    val them: DirectionHealth,
    val writing: Set<Voice> = emptySet(),
    val open: Set<Voice> = emptySet(),
) {
    val mayBeWriting: Boolean get() = writing.isNotEmpty()
}
