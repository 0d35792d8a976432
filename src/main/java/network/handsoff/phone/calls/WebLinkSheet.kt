package network.handsoff.phone.calls

/**
 * Whether the person is being offered to sign a computer in, and with which code.
 */
data class WebLinkSheet(
    val showing: Boolean = false,
    /** The code being offered, when the sheet is showing. */
    val code: String? = null,
) {
    /** The sheet hidden, with no code. */
    fun closed(): WebLinkSheet = WebLinkSheet()

    /**
     * The sheet showing [code] when the person is signed in; otherwise hidden.
     */
    fun linked(code: String, signedIn: Boolean): WebLinkSheet =
        if (signedIn) WebLinkSheet(showing = true, code = code) else closed()
}
