/*
 * Reasons a voice can't be heard, some carrying the side, loss percentage or output problem that
 * Words puts into text.
 */
package network.handsoff.phone.core

/** Why someone can't be heard. */
sealed interface Reason {
    data object MicSilent : Reason
    data class NotArriving(val side: Side) : Reason
    data object NoVoiceInSound : Reason
    data class BreakingUp(val lossPercent: Int) : Reason
    data class NotAtEar(val problem: OutputProblem) : Reason
    data object LostContact : Reason
}
