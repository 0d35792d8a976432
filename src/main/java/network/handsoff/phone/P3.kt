/*
 * Fixed values for p3 probe calls. Any call id with the p3- prefix opens its sound path without
 * ringing, and every such call records under the same open-ended consent interval from the far
 * end.
 */
package network.handsoff.phone

import java.time.Instant

/** The p3 recording probe: its calls and the fixed consent its test phone records under. */
object P3 {
    /**
     * opensSoundPath compares case-sensitively, so an id starting "P3-" does not count as a probe
     * call.
     */
    const val CALL_PREFIX = "p3-"

    /** When the p3 test phone's consent counts as given. */
    val TEST_CONSENT_AGREED_AT: Instant = Instant.parse("2024-01-01T00:00:00Z")

    /** Probe calls open their sound path without a ring. */
    fun opensSoundPath(callId: String): Boolean = callId.startsWith(CALL_PREFIX)

    /** The consent of a p3 call: the test far end agreed under words 2 for the whole call. */
    fun testConsent(): ConsentInterval = ConsentInterval(
        peerId = "p3-test-far-end",
        wordsVersion = 2,
        agreedAt = TEST_CONSENT_AGREED_AT,
        revokedAt = null,
        fromSeconds = 0.0,
        untilSeconds = null,
    )
}
