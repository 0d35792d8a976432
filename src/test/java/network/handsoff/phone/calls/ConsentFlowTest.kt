/*
 * Starts the host, initialises Hon and pairs this phone by invite code with Mac, a person created
 * as archive owner. It then runs the agreement through ConsentFlow: it agrees with everyone, then
 * excludes Mac. After each step it checks both the decision the switchboard holds and the local
 * store's answer to whether Mac can be called.
 */
package network.handsoff.phone.calls

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import network.handsoff.phone.hostStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.switchboard.Switchboard

/** The recording agreement as Hon builds it, against the switchboard stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConsentFlowTest {
    private fun host(path: String, body: Map<String, Any?>) = Switchboard.host(path, body) as Map<*, *>

    @Test fun agreeWithEveryoneThenStopOnePerson() = runBlocking {
        hostStart(ApplicationProvider.getApplicationContext<Application>())
        Hon.init(ApplicationProvider.getApplicationContext<Application>())
        val mac = host("people", mapOf("name" to "Mac", "archiveOwner" to true))
        val code = host("invite", mapOf("person" to mac["id"]))["code"] as String
        // Built without Hon's ring registration, which needs Firebase.
        assertTrue(PairingFlow(Hon.client, Hon.identity).pairByCode(code, "Me") is PairResult.Ok)
        // The refresh loads Mac into Hon.people; single then fails if Mac is missing or appears
        // twice.
        assertTrue(Hon.refreshPeople())
        val me = Hon.identity.me()!!
        val owner = Hon.people.value.single { it.id == mac["id"] }
        val flow = Hon.consent

        // Mac's id is passed as the set of owners and Mac as the shown owner.
        flow.agreeUniversally(Hon.people.value, me, 8, setOf(owner.id), null, restoreEveryone = false, shownOwner = "Mac")
        // Afterwards the switchboard holds agreed as the universal decision, and the store holds a
        // current agreement for Mac, so a call is allowed.
        assertEquals("agreed", Hon.client.personDecision().universal)
        assertTrue(flow.store.hasRequiredAgreement)
        assertNotNull(flow.store.current(owner.id))
        assertTrue(flow.store.canCall(owner, me.asPerson()))

        // Excluding Mac makes the switchboard's excluded set exactly Mac and leaves nothing
        // pending; Mac's agreement is dropped, so canCall turns false.
        assertTrue(flow.exclude(owner))
        assertEquals(setOf(owner.id), Hon.client.personDecision().excluded)
        assertTrue(flow.store.pendingPersonDecisions.isEmpty())
        assertNull(flow.store.current(owner.id))
        assertFalse(flow.store.canCall(owner, me.asPerson()))
    }
}
