package network.handsoff.phone.calls

/**
 * Where the gateway's registration with the carrier stands.
 */
sealed interface RingRegistration {
    /** Registered — calls ring here. */
    data object Rings : RingRegistration

    /** Not registered here, but another device rings. */
    data object AnotherDeviceRings : RingRegistration

    /** Registration is failing, with the last status and the number of tries. */
    data class Failing(val status: Int, val tries: Int) : RingRegistration

    /** No word yet. */
    data object Unknown : RingRegistration
}
