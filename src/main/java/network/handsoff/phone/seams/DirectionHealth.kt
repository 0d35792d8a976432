package network.handsoff.phone.seams

/** Per-direction capture health. */
enum class DirectionHealth { KEEPING, PAUSED_FOR_CONSENT, STOPPED, FAILED }
