package network.handsoff.phone.ui

/** What the invite screen does about the peer's agreement. */
enum class AgreementAction { WAIT, OPEN, ERROR }
