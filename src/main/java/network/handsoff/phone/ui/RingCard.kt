package network.handsoff.phone.ui

/** A ring-card element: a text line, another-device card, or failure footer. */
sealed interface RingCard {
    /**
     * good defaults to false, so a line counts as plain unless a caller flags it.
     */
    data class Line(val text: String, val good: Boolean = false) : RingCard
    data class OtherDevice(val text: String, val button: String) : RingCard
    /**
     * A single shared instance with no fields, so every failure footer compares equal.
     */
    data object Failure : RingCard
}
