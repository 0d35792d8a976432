/*
 * Plain JUnit checks, run without Robolectric, of the parsing rules that pairing and crash
 * reporting rely on. The first test fixes which typed and linked forms count as a six-digit
 * sign-in code or an invite code, and how they are normalised. The second feeds a native signal
 * exit and a hang trace through CrashSupport.fromExit, then groups the bodies with reports.
 */
package network.handsoff.phone.calls

import android.content.Intent
import network.handsoff.phone.calls.CrashSupport.ExitRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the pairing and crash-report jobs rest on: which code is which, and what a crash report carries. */
class CodesAndCrashesTest {
    @Test fun signInCodesAndInvitesAreToldApartAndReadFromLinks() {
        assertTrue(DeviceSignIn.isSignIn("123456"))
        // A six-digit code may carry a space; five digits, or letters, do not count as a sign-in
        // code.
        assertTrue(DeviceSignIn.isSignIn("123 456"))
        assertFalse(DeviceSignIn.isSignIn("ABCD-EFGH"))
        assertFalse(DeviceSignIn.isSignIn("12345"))
        // Lower case and spaces normalise to eight upper-case letters; seven letters give null.
        assertEquals("ABCDEFGH", InviteCode.forRequest("abcd efgh"))
        assertNull(InviteCode.forRequest("ABCD-EFG"))
        assertTrue(InviteCode.same("ABCD-EFGH", "abcdefgh"))
        assertEquals("123456", DeviceSignIn.codeFromLink(Intent.ACTION_VIEW, "honphone://device?code=123456&from=mail"))
        assertNull(DeviceSignIn.codeFromLink(Intent.ACTION_VIEW, "honphone://device?code=1234"))
        assertEquals("ABCDEFGH", DeviceSignIn.inviteCodeFromLink(Intent.ACTION_VIEW, "honphone://pair?code=ABCD-EFGH"))
        // A link that carries the code parameter twice yields no code.
        assertNull(DeviceSignIn.inviteCodeFromLink(Intent.ACTION_VIEW, "honphone://pair?code=ABCDEFGH&code=ABCDEFGJ"))
    }

    @Test fun crashReportsCarryTheSignalTheMainThreadAndOneIdPerCrash() {
        // The signal name is taken from the parenthesised part of the description.
        val native = CrashSupport.fromExit(ExitRecord(5, 0L, "Fatal signal 11 (SIGSEGV), code 1", null), "20", "Android 15")!!
        assertEquals("SIGSEGV", native["signal"])
        assertEquals("Android 15", native["os"])
        // Only the thread named main is parsed; the frame x.Y.z from the other thread must not
        // appear in the frames.
        val trace = "\"main\" prio=5 tid=1 Blocked\n  at network.handsoff.phone.A.b(A.kt:12)\n  at android.os.Looper.loop(Looper.java:288)\n\n" +
            "\"other\" prio=5\n  at x.Y.z(Y.java:1)\n"
        val hang = CrashSupport.fromExit(ExitRecord(6, 0L, null, trace), "20", "Android 15")!!
        val frames = hang["frames"] as List<*>
        assertEquals(listOf("network.handsoff.phone.A.b", "android.os.Looper.loop"), frames.map { (it as Map<*, *>)["symbol"] })
        // The line number comes from the file:line part of the first main-thread frame.
        assertEquals(12, (frames[0] as Map<*, *>)["line"])
        assertEquals("network.handsoff.phone.A.b", hang["topAppFrame"])
        val reports = CrashSupport.reports(listOf(native, hang, native))
        // native appears twice and hang once, so grouping gives two reports with occurrences 2 and
        // 1, in first-seen order; every id is 64 lower-case hex characters.
        assertEquals(listOf(2, 1), reports.map { it.body["occurrences"] })
        assertTrue(reports.all { Regex("[0-9a-f]{64}").matches(it.id) })
    }
}
