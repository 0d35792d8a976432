package network.handsoff.phone.seams

/** Each side is checked separately; the probe is ok only when both are. */
data class WriterProbe(
    val me: Boolean,
    val them: Boolean,
    val detail: String = "",
) {
    /**
     * A single failing side makes the whole probe fail.
     */
    val ok: Boolean get() = me && them
}
