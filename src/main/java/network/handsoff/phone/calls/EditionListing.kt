package network.handsoff.phone.calls

data class EditionListing(
    val rows: List<EditionRow>,
    /** Whether the listing covers the whole history rather than part of it. */
    val complete: Boolean,
)
