package network.handsoff.phone.calls

import java.time.Instant
import network.handsoff.phone.core.Line

/**
 * The words of a web sign-in, and the pure parts of its state.
 */
object WebSignInWords {
    const val TITLE = "Read these on a computer"

    const val HOW_TO =
        "On the computer, open signin.example. Scan the code it shows with your phone's " +
            "Camera, or type it here."

    const val CODE_FIELD = "Code from the computer"

    const val APPROVE = "Approve"

    const val NOT_ME = "Not me"

    const val NEXT = "Continue"

    const val WARNING =
        "Only approve a code that is on a screen in front of you."

    const val BROWSERS_TITLE = "Signed-in browsers"

    const val END = "Sign out"

    /** Shown when the list is complete and empty. */
    const val NONE = "No browser is signed in."

    /** Shown when the list could not all be read. */
    const val INCOMPLETE = "A browser couldn't be shown here. Update HON Phone to see every signed-in browser."

    /** Shown while the list has not been answered yet. */
    const val CHECKING = "Checking which browsers are signed in…"

    /** Shown when the list could not be fetched. */
    const val UNAVAILABLE =
        "Couldn't check which browsers are signed in. Close this and open it again to try once more."

    val NOT_A_CODE = Line(
        text = "That isn't a whole code",
        detail = "The code on the computer has ${WebCode.LENGTH} letters and numbers.",
        fix = "Contact HON support",
    )

    val CODE_REFUSED = Line(
        text = "This code didn't work",
        detail =
            "It has been used, or it is more than 2 minutes old. Reload the page on the " +
                "computer for a new one.",
        fix = "Contact HON support",
    )

    /** What is asked; an empty brand becomes "a browser" and an empty platform is left out. */
    fun question(l: WebLookup): String {
        val who = l.brand.ifEmpty { "a browser" }
        // For example, brand "Firefox" and platform "Windows" give "Sign in Firefox on Windows?",
        // and an empty platform gives "Sign in Firefox?".
        return "Sign in $who" + if (l.platform.isEmpty()) "?" else " on ${l.platform}?"
    }

    /** When it asked, and the warning, together. */
    fun detail(l: WebLookup, now: Instant = Instant.now()): String =
        "It asked ${ago(l.askedAt, now)}. $WARNING"

    /**
     * The message shown once the browser has been approved.
     */
    fun approved(l: WebLookup): String =
        "${l.brand.ifEmpty { "The browser" }} is signed in for 30 days. It shows only your summaries."

    /**
     * What the list area has to say, which is what carries the two things a list of rows cannot
     * say for itself: that nothing was read yet, and that what was read was not all of it.
     */
    fun listNote(count: Int, complete: Boolean, answer: WebSignIn.Answer): String? = when {
        // The answer is checked before completeness, so a list that was never fetched shows as
        // checking or unavailable rather than as incomplete or empty.
        answer == WebSignIn.Answer.NOT_YET -> CHECKING
        answer == WebSignIn.Answer.UNAVAILABLE -> UNAVAILABLE
        !complete -> INCOMPLETE
        // NONE is shown only for a complete, answered list with no rows.
        count == 0 -> NONE
        else -> null
    }

    /** A browser named by its brand and platform. */
    fun browser(b: WebBrowser): String {
        val who = b.brand.ifEmpty { "A browser" }
        return if (b.platform.isEmpty()) who else "$who on ${b.platform}"
    }

    /** How long ago, in seconds under a minute and in whole minutes after that. */
    fun ago(from: Instant, now: Instant): String {
        // Whole seconds only, so an instant less than a second old reads as "just now". A clock
        // behind askedAt gives a negative count, which also reads as "just now".
        val s = (now.epochSecond - from.epochSecond).toInt()
        return when {
            s < 1 -> "just now"
            s < 60 -> if (s == 1) "1 second ago" else "$s seconds ago"
            else -> (s / 60).let { if (it == 1) "1 minute ago" else "$it minutes ago" }
        }
    }

    /**
     * A name for which failure [line] is.
     */
    fun failure(line: Line): String = when (line) {
        CODE_REFUSED -> "web-code-refused"
        NOT_A_CODE -> "web-not-a-code"
        else -> "web-not-reached"
    }

    /**
     * Every string this screen shows.
     */
    val all: List<String>
        get() = listOf(
            TITLE, HOW_TO, CODE_FIELD, NEXT, APPROVE, NOT_ME, WARNING,
            BROWSERS_TITLE, END, NONE, INCOMPLETE, CHECKING, UNAVAILABLE,
            NOT_A_CODE.text, NOT_A_CODE.detail ?: "", CODE_REFUSED.text, CODE_REFUSED.detail ?: "",
        )
}
