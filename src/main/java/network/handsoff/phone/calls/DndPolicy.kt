package network.handsoff.phone.calls

/** The call-related part of the Do Not Disturb policy. */
data class DndPolicy(
    val callsAllowed: Boolean,
    val callSenders: Int,
    val repeatCallers: Boolean,
) {
    companion object {
        /** `PRIORITY_SENDERS_ANY`: priority calls come from anyone. */
        const val SENDERS_ANY = 0
    }
}
