package network.handsoff.phone.calls

/** The outcome of a claim attempt. */
enum class ClaimResult { OK, CODE_NOT_FOUND, NOT_REACHED, REFUSED, ALREADY_SIGNED_IN, STALE }
