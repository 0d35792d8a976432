package network.handsoff.phone.ui

/**
 * What MainActivity should do with a code that arrived by link.
 */
enum class LinkAction {
    /** Not ours. */
    IGNORE,

    /** Put it in the first-run join form and take the user to it. */
    JOIN_FORM,

    /** Already signed in: offer to add a person, pre-filled. */
    ADD_FORM,

    /** Another request is still on its way. Wait. */
    WAIT,

    /** This is the code we are already sending. Don't restart it. */
    ALREADY_SENDING,
}
