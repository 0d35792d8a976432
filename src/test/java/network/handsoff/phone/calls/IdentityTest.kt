/*
 * Checks that a signed-in identity survives into a newly built Identity over the same preference
 * and keystore stores, and that sign-out clears it. The test keystore is installed first. Each
 * identity() call then builds a fresh Identity, so only persisted state carries over from one to
 * the next.
 */
package network.handsoff.phone.calls

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import network.handsoff.phone.seams.CredentialSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.TestKeystore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IdentityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each call builds a new Identity on the same two stores; the lambda supplies the switchboard
     * address that credentials.snapshot() reports.
     */
    private fun identity() =
        Identity(PrefsKeyValueStore(app, "hon_identity"), KeystoreKeyValueStore(app), { "https://switchboard.example" })

    @Test fun signInPersistsIntoANewIdentityAndSignOutForgetsIt() {
        TestKeystore.install()
        identity().signIn("tok-1", Person("p1", "Ann", archiveOwner = true))
        val again = identity()
        assertTrue(again.signedIn)
        assertEquals(Me("p1", "Ann", true), again.me())
        assertEquals(CredentialSnapshot("https://switchboard.example", "Bearer tok-1", "p1"), again.credentials.snapshot())

        // Closing admission drops signedIn while the stored token still answers authorization();
        // only signOut removes it.
        again.closeAdmission()
        assertFalse(again.signedIn)
        assertEquals("Bearer tok-1", again.credentials.authorization())
        again.signOut()
        val after = identity()
        assertFalse(after.signedIn)
        assertNull(after.me())
        assertNull(after.credentials.authorization())
    }
}
