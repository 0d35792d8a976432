package network.handsoff.phone.calls

/**
 * Where a call in rings.
 */
enum class RingingState {
    /** The call rings on this phone. */
    RINGS_HERE,

    /** The call rings on another device. */
    OTHER_DEVICE_RINGS,
}
