package network.handsoff.phone

import network.handsoff.phone.core.Light
import network.handsoff.phone.core.OutputRoute
import network.handsoff.phone.core.PeerReport
import network.handsoff.phone.core.Reason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the call's hearing lights rest on: measured levels, the engine's verdicts, and reports around a hold. */
class HearingChecksTest {
    private var now = 0.0
    private val engine = HearingEngine({ now }, null, "Ann", startedAt = 0.0)
    private val inputs get() = HearingEngine.Inputs(now, false, null, OutputRoute.Receiver, false, false, 1f)
    private fun peerReport(at: Double) = PeerReport(at, false, emptyList(), emptyList(), 0, 0f)

    /** Feeds [seconds] of 10 ms mic buffers of [value] up to the clock. */
    private fun mic(seconds: Double, value: Float) {
        val start = now
        while (now < start + seconds) {
            engine.levels.addMic(now, FloatArray(480) { if (it % 2 == 0) value else -value })
            now += 0.01
        }
    }

    @Test
    fun aMicrophoneSendingZerosIsReportedToBothSides() {
        mic(8.0, 0f)
        engine.peer(peerReport(now), now)
        val shown = engine.tick(inputs)
        assertEquals(Light.No(Reason.MicSilent), shown.status.theyHearYou)
        assertEquals("Your microphone is sending silence", shown.they.text)
        assertTrue(shown.report.micDigitalZero)
    }

    @Test
    fun aSpeakingMicrophoneIsNotSilentAndItsLevelsGoInTheReport() {
        mic(8.0, 0.2f)
        engine.peer(peerReport(now), now)
        val shown = engine.tick(inputs)
        assertFalse(shown.report.micDigitalZero)
        assertTrue(shown.report.mic.isNotEmpty() && shown.report.mic.all { it.db > -20f && it.t > now - 4.5 })
        assertTrue(shown.micVoiceAt != null)
    }

    @Test
    fun noReportFromThePeerIsLostContact() {
        mic(6.0, 0.2f)
        assertEquals(Light.No(Reason.LostContact), engine.tick(inputs).status.youHearThem)
    }

    @Test
    fun afterAHoldReportsWaitForTheEpochAndMustEchoIt() {
        val gate = HoldEvidenceGate()
        val echoing = PeerSnapshot("PA_far", mapOf("hon.caps" to "holdEcho"))
        gate.ownEpoch = "e1"
        gate.holdBegan()
        assertFalse(gate.admit(1.0, "e1", 5.0, echoing, suspended = true).read)
        gate.holdEnded(6.0)
        assertFalse(gate.admit(2.0, "e1", 6.5, echoing, suspended = false).read)
        assertTrue(gate.setEpoch("e2", 7.0))
        assertFalse(gate.admit(3.0, "e1", 7.5, echoing, suspended = false).read)
        assertTrue(gate.admit(3.5, "e2", 8.0, echoing, suspended = false).read)
    }
}
