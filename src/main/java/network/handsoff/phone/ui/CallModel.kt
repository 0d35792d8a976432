/*
 * One immutable value of what the call screen draws; beyond name, personId, headline and plan,
 * fields default to null or false.
 */
package network.handsoff.phone.ui

data class CallModel(
    val name: String,
    val personId: String,
    val headline: String,
    val plan: CallScreenPlan,
    val connecting: String? = null,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val elapsed: String? = null,
    val they: String? = null,
    val you: String? = null,
    val liveReading: Boolean = false,
    val faceSlot: Int? = null,
)
