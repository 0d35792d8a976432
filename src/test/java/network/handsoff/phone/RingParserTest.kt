package network.handsoff.phone

import org.junit.Assert.assertEquals
import org.junit.Test

/** A wake push is only as good as its sender: the parser's checks decide what may ring. */
class RingParserTest {
    private val ring = mapOf("type" to "ring", "call_id" to "c1", "expires_at" to "1800000000")

    @Test fun onlyAWellFormedRingRings() {
        val parsed = RingParser.parse(ring + ("caller_name" to " \u0007Bob ") + ("quiet" to "1"))
        assertEquals(ParseResult.Ring(RingMessage("c1", "Bob", 1_800_000_000L, null, quiet = true)), parsed)
        assertEquals(ParseResult.NotARing("summary"), RingParser.parse(ring + ("type" to "summary")))
        assertEquals(ParseResult.Invalid("call_id has control or space characters"), RingParser.parse(ring + ("call_id" to "c 1")))
        assertEquals(ParseResult.Invalid("expires_at looks like milliseconds; it is epoch seconds"),
            RingParser.parse(ring + ("expires_at" to "1800000000000")))
        assertEquals(RingParser.UNKNOWN_CALLER, (RingParser.parse(ring) as ParseResult.Ring).message.callerName)
    }
}
