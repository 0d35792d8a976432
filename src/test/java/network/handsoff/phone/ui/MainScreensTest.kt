package network.handsoff.phone.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import network.handsoff.phone.MainActivity
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.calls.RingRegistration
import network.handsoff.phone.hostStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.switchboard.Switchboard

/** Each main screen, opened through MainActivity as a person would, and acted on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class MainScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun start() {
        hostStart(app)
        Hon.init(app)
        // Hon outlives one test in the sandbox; each test starts signed out, with no step put aside.
        if (Hon.identity.signedIn) Hon.signOutForTest()
        SystemState.skipped = emptySet()
    }

    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = rule.waitUntil(20_000) { seen(text) }

    private fun tap(text: String, substring: Boolean = false) {
        waitFor(text)
        val node = rule.onAllNodes(hasText(text, substring = substring)).onFirst()
        // Only what sits in a scrolling column can be scrolled to.
        try { node.performScrollTo() } catch (_: AssertionError) { }
        node.performClick()
    }

    @Suppress("UNCHECKED_CAST")
    private fun host(path: String, body: Map<String, Any?>? = null) = Switchboard.host(path, body) as Map<String, Any?>

    /** Signs in through the pairing screen, with an invite from a far person named [far]; gives their id. */
    private fun pair(far: String = "Farah", handle: String? = null): String {
        val person = host("people", mapOf("name" to far, "callingHandle" to handle))
        val code = host("invite", mapOf("person" to person["id"]))["code"] as String
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        SystemState.skipped = OnboardingStep.entries.toSet()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Invite or sign-in code")
        rule.onNode(hasText("Your name")).performTextInput("Sam")
        rule.onNode(hasText("Invite or sign-in code")).performTextInput(code)
        tap("Continue")
        rule.waitUntil(20_000) { Hon.identity.signedIn }
        return person["id"] as String
    }

    /** Signed in and on Home, the agreement put off with "Not now" when it is asked. */
    private fun home(far: String = "Farah", handle: String? = null): String {
        val id = pair(far, handle)
        rule.waitUntil(20_000) { seen(far) || seen("Not now") }
        if (!seen(far)) tap("Not now")
        waitFor(far)
        return id
    }

    /** The HTML that the open edition's WebView was last given, policy tag included. */
    private fun shownEdition(): String? {
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The summaries sheet is a dialog, a window of its own.
        val view = WindowManagerGlobal.getInstance().windowViews.firstNotNullOfOrNull(::find)
        return view?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
    }

    /** Pulls to refresh, as a thumb does, until [text] shows; a pull while a refresh runs does nothing. */
    private fun pullUntil(text: String) {
        repeat(4) {
            rule.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
            if (runCatching { rule.waitUntil(5_000) { seen(text) } }.isSuccess) return
        }
        waitFor(text)
    }

    @Test fun onboardingOpensAStepAndNotNowMovesOn() {
        ActivityScenario.launch(MainActivity::class.java)
        tap("Allow full-screen calls")
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
        tap("Not now")
        waitFor("Invite or sign-in code")
        assertTrue(OnboardingStep.FULL_SCREEN in SystemState.skipped)
    }

    @Test fun pairingWithNameAndCodeSignsIn() {
        pair()
        assertEquals("Sam", Hon.identity.me()?.name)
    }

    @Test fun pairLinkFillsTheCode() {
        val person = host("people", mapOf("name" to "Lin"))
        val invite = host("invite", mapOf("person" to person["id"]))
        SystemState.skipped = OnboardingStep.entries.toSet()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(invite["link"] as String)).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link)
        // Only the name is typed: Continue signs in only when the link filled the code.
        waitFor("Your name")
        rule.onNode(hasText("Your name")).performTextInput("Sam")
        tap("Continue")
        rule.waitUntil(20_000) { Hon.identity.signedIn }
    }

    @Test fun consentNotNowLeadsHome() {
        pair()
        waitFor("Not now")
        tap("Not now")
        waitFor("Farah")
        assertFalse(seen("Invite or sign-in code"))
    }

    @Test fun homeTileTapAsksForTheCall() {
        home()
        rule.onAllNodes(hasText("Farah")).onFirst().performClick()
        // With no archive owner named, the call is refused before it is placed, and why is noted.
        rule.waitUntil(20_000) { LiveCalls.notice.value == Hon.NO_ARCHIVE_OWNER }
    }

    @Test fun longPressOpensRingThroughAndCopiesTheAddress() {
        home(handle = "farah@calls.example")
        rule.onAllNodes(hasText("Farah")).onFirst().performTouchInput { longClick() }
        tap("Let Farah ring through Do Not Disturb")
        tap("Copy address")
        waitFor("Copied")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("farah@calls.example", clip.getItemAt(0).text.toString())
    }

    @Test fun ringOnThisPhoneTakesTheRingsFromAnotherPhone() {
        home()
        // This phone rings first, then signs out and back in by a sign-in code as Sam's second phone.
        Hon.onToken("fcm-first")
        rule.waitUntil(20_000) { Hon.ringRegistration.value == RingRegistration.Rings }
        val code = host("device-code", mapOf("person" to Hon.identity.me()!!.id))["code"] as String
        rule.onNode(hasContentDescription("Settings")).performClick()
        tap("Sign out")
        waitFor("Invite or sign-in code")
        rule.onNode(hasText("Invite or sign-in code")).performTextInput(code)
        tap("Continue")
        rule.waitUntil(20_000) { Hon.identity.signedIn }
        // What PushService.onNewToken hands on for the second phone.
        Hon.onToken("fcm-second")
        tap("Ring on this phone")
        rule.waitUntil(20_000) { Hon.ringRegistration.value == RingRegistration.Rings }
    }

    @Test fun addSomeoneAddsByInviteCode() {
        home()
        val other = host("people", mapOf("name" to "Olu"))
        val code = host("invite", mapOf("person" to other["id"]))["code"] as String
        rule.onNode(hasContentDescription("Add someone")).performScrollTo().performClick()
        waitFor("Enter an invite code")
        rule.onNode(hasText("Enter an invite code")).performTextInput(code)
        tap("Add")
        waitFor("Olu")
        tap("Invite people")
        rule.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
    }

    @Test fun summariesOpenAnEditionAndMarkAllRead() {
        home()
        val me = Hon.identity.me()!!.id
        host("edition", mapOf("person" to me, "call" to "c-1", "html" to "<header>Farah</header><p>Talked</p>", "with" to "Farah"))
        host("edition", mapOf("person" to me, "call" to "c-2", "html" to "<header>Farah</header><p>Again</p>", "with" to "Farah"))
        pullUntil("Summaries")
        tap("Summaries")
        tap("Farah ·", substring = true)
        rule.waitUntil(20_000) { Hon.summaries.openCallId.value != null }
        // With no head, the policy goes first, not into the page's header.
        rule.waitUntil(20_000) { shownEdition() != null }
        assertTrue(shownEdition()!!.startsWith("<meta http-equiv=\"Content-Security-Policy\""))
        tap("Back")
        rule.waitUntil(20_000) { Hon.summaries.openCallId.value == null }
        tap("Mark all as read")
        // What a pull reads back: the one opened and the rest are read on the switchboard too.
        rule.waitUntil(20_000) { runBlocking { Hon.summaries.refresh() }; Hon.summaries.rows.value.all { it.read } }
    }

    @Test fun webSignInApprovesListsAndEnds() {
        home()
        val code = host("web-code", mapOf("brand" to "Firefox", "platform" to "Linux"))["code"] as String
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_VIEW, Uri.parse("honphone://web?code=$code")).setClass(app, MainActivity::class.java),
        )
        tap("Approve")
        waitFor("Firefox on Linux")
        tap("Sign out")
        rule.waitUntil(20_000) { Hon.webSignIn.browsers.value.isEmpty() }
        runBlocking { Hon.webSignIn.refreshBrowsers() }
        assertTrue(Hon.webSignIn.browsers.value.isEmpty())
    }

    @Test fun recentsSeeAllAndClearList() {
        val far = home()
        // Four calls, one more than Home previews, so "See all" shows.
        repeat(4) {
            host("ring", mapOf("person" to far, "to" to Hon.identity.me()!!.id))
            host("end", mapOf("person" to far))
        }
        pullUntil("See all")
        tap("See all")
        waitFor("Recent calls")
        tap("Clear list")
        waitFor("No calls yet")
    }

    @Test fun settingsReviewsTheAgreementAndSignsOut() {
        home()
        rule.onNode(hasContentDescription("Settings")).performClick()
        tap("Recording agreement")
        tap("Back")
        tap("Sign out")
        rule.waitUntil(20_000) { !Hon.identity.signedIn }
        waitFor("Invite or sign-in code")
    }
}
