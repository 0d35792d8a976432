package network.handsoff.phone.ui

/**
 * What the call surface does once a call's session ends: return home and finish, only
 * finish, or nothing (see [callEndStep]).
 */
enum class EndStep {
    /** Nothing to do. */
    NONE,

    /** Return to Home and finish the surface. */
    GO_HOME_AND_FINISH,

    /** Finish the surface only. */
    FINISH_ONLY,
}
