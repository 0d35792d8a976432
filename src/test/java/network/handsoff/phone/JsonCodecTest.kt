package network.handsoff.phone

import java.time.Instant
import network.handsoff.phone.record.CaptureContract
import network.handsoff.phone.record.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The hand-written JSON codec behind call manifests, journals and the switchboard's answers. */
class JsonCodecTest {
    @Test fun manifestSurvivesItsOwnJson() {
        val m = CallManifest(
            callId = "c1", personId = "me", name = null, peerId = "p2", peerName = "Ann \"A\" \u00e9",
            language = "en", startedAt = Instant.ofEpochSecond(1_700_000_000), endedAt = Instant.ofEpochSecond(1_700_000_090),
            consent = ConsentInterval("p2", 8, Instant.ofEpochSecond(1_699_999_000), null, 0.0, null, "12:00", 1_699_999_000_123),
            peerConsent = null,
            tracks = listOf(TrackEntry("me.mp4", "me", "mic", 48000.0, 0.5, 90.25, listOf(listOf(0.5, 90.25)),
                4_320_000L, 2, 123_456L, "ab".repeat(32), rejectedMs = 1500L)),
            files = mapOf("me.mp4" to FileFacts(123_456L, "ab".repeat(32))),
            recovered = Recovered(Instant.ofEpochSecond(1_700_000_100), "crash", mapOf("me.mp4" to 10L)),
            cutoffApi = 2,
            holdGaps = listOf(CallGap(10.0, null, "hold")),
            capture = CaptureContract(firstSampleSeconds = 0.5, openedSeconds = null),
            intent = listOf(mapOf("kind" to "call", "n" to 1L)),
        )
        assertEquals(m, CallManifest.parse(m.toJson()))
    }

    @Test fun parserKeepsNumberKindsAndNullKeysAndRefusesBadText() {
        val o = Json.obj("""{"n":12,"f":1.5,"e":1e3,"gone":null,"s":"a\"\\\n\u00e9","l":[true,{}]}""")!!
        assertEquals(12L, o["n"])
        assertEquals(1.5, o["f"])
        assertEquals(1000.0, o["e"])
        assertTrue(o.containsKey("gone"))
        assertEquals("a\"\\\n\u00e9", o["s"])
        assertEquals(o, JsonParse.parse(MiniJson.encode(o)))
        assertNull(Json.obj("{\"a\":1,}"))
        assertNull(Json.obj("[1]"))
        assertNull(MiniJson.longField("12 13", "x"))
        assertTrue(runCatching { JsonParse.parse("{\"a\":01}") }.exceptionOrNull() is IllegalArgumentException)
    }
}
