package network.handsoff.phone

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RingGateTest {
    private val prefs = ApplicationProvider.getApplicationContext<Application>()
        .getSharedPreferences("ring-gate-test", Context.MODE_PRIVATE)

    private fun ring(id: String, expiresAtSec: Long) = RingMessage(id, "Ann", expiresAtSec, null)

    @Test fun aRingIsPresentedOnceEvenAcrossARestart() {
        val now = 1_000_000L
        assertEquals(Decision.Present, RingGate(PrefsSeenStore(prefs)) { now }.decide(ring("c1", 1_045)))
        val restarted = RingGate(PrefsSeenStore(prefs)) { now }
        assertEquals(Decision.Drop(DropReason.DUPLICATE), restarted.decide(ring("c1", 1_045)))
    }

    @Test fun anExpiredRingIsDroppedAndNotMarkedSeen() {
        val gate = RingGate(PrefsSeenStore(prefs)) { 1_045_000L }
        assertEquals(Decision.Drop(DropReason.EXPIRED), gate.decide(ring("c2", 1_045)))
        assertEquals(Decision.Present, gate.decide(ring("c2", 1_046)))
    }
}
