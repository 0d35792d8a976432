package network.handsoff.phone.ui

/** One row of the recent calls list, all as words. */
data class RecentCallRow(
    val id: String,
    val personId: String,
    val name: String,
    val whenText: String,
    val outcome: String,
    /** Incoming + missed. */
    val missed: Boolean,
)
