package network.handsoff.phone

/** Why a push was swallowed instead of presenting. */
enum class DropReason(
    val wire: String,
) {
    /**
     * [wire] is the string written into traces, so renaming a constant leaves the trace value
     * unchanged.
     */
    EXPIRED("expired"),
    DUPLICATE("duplicate"),
}
