package network.handsoff.phone.calls

/**
 * Whether an incoming call can ring, as decided from the device's Do Not Disturb state at arrival.
 * Anything that cannot be read or classified counts as [RING].
 */
enum class RingEntry {
    /** Do Not Disturb is not known to silence the call. */
    RING,
    /** The device's Do Not Disturb silences this call. */
    SILENCED_BY_FILTER,
}
