package network.handsoff.phone

import network.handsoff.phone.core.OutputRoute

/**
 * Test-only handles into the hearing rung.
 *
 * They exist to drive a test's claims. An override is live only once somebody wrote it.
 */
object H1Debug {
    /** The session of the wake in hand — the hooks must reach the call that is actually running. */
    @Volatile
    var session: HearingSession? = null

    /** Pins the music volume a test asserts on. */
    @Volatile
    var volumeOverride: Float? = null

    /** Pins the output route instead of asking the device. */
    @Volatile
    var routeOverride: OutputRoute? = null

    /** Pins whether headphones were connected when listening started. */
    @Volatile
    var headphonesAtStartOverride: Boolean? = null

    /** Test fixture: blocks the stats reads while set. */
    @Volatile
    var statsBlocked = false

    /** Test fixture: holds every arriving heard packet while set. */
    @Volatile
    var packetsFrozen = false

    /** The concealed share the validator reads, pinned by a test. */
    @Volatile
    var concealedShare = 0f
}
