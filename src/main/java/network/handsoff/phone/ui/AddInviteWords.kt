/*
 * Holds the fixed English strings the invite screen shows, from its title to its notices.
 */
package network.handsoff.phone.ui

/** The invite screen's words. */
object AddInviteWords {
    const val TITLE = "Add someone"
    const val LINK_BROUGHT = "A link brought this invite code."
    const val FIELD = "Enter an invite code"
    const val BUTTON = "Add"

    const val NOBODY_ADDED =
        "Nobody is added until you tap Add."
}
