package network.handsoff.phone.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import network.handsoff.phone.core.Failure
import network.handsoff.phone.core.Line
import network.handsoff.phone.core.Words

/**
 * The moment a person brings a web page to this account: the code they read
 * off the page is looked up, shown back to them, and approved only with their
 * say-so.
 */
class WebSignIn(
    private val lookup: suspend (code: String) -> WebLookup,
    private val approveCode: suspend (code: String) -> Unit,
    /** Loads the browsers this account is signed in on. */
    private val sessions: suspend () -> RowByRow<WebBrowser> = {
        RowByRow(emptyList(), complete = true)
    },
    /** Ends one browser session by its id. */
    private val revoke: suspend (id: String) -> Unit = {},
) {
    /**
     * Where one code step stands. One value, so the screen can never look as
     * if several were happening at once.
     */
    sealed class Step {
        /** Waiting for a code to be typed in. */
        object Entering : Step()

        /** Checking the code and fetching what it is for. */
        data class Looking(val code: String) : Step()

        /**
         * Waiting for the person to answer. The question holds what was
         * looked up and the token of this one question.
         */
        data class Asking(
            val code: String,
            val who: WebLookup,
            val token: AskToken,
        ) : Step()

        /** The approval is being sent. */
        data class Approving(val code: String) : Step()

        data class Approved(val who: WebLookup) : Step()

        /**
         * The code was refused, or could not be checked. Which of the two is
         * told apart by [refusal], so a network problem is not shown as a
         * wrong code.
         */
        data class Refused(val line: Line) : Step()
    }

    /**
     * One question, fixed when it is asked. An answer names the question it
     * is an answer to, so it can be matched to nothing else.
     */
    data class AskToken(
        val generation: Int,
        val request: Int,
    )

    private val _step = MutableStateFlow<Step>(Step.Entering)
    val step: StateFlow<Step> get() = _step

    private var generation = 0
    private var asked = 0
    private var stepEpoch = 0

    /** The browsers this account is signed in on, as last read. */
    private val _browsers = MutableStateFlow<List<WebBrowser>>(emptyList())
    val browsers: StateFlow<List<WebBrowser>> get() = _browsers

    /** Whether [browsers] is the whole list. */
    private val _browsersComplete = MutableStateFlow(true)
    val browsersComplete: StateFlow<Boolean> get() = _browsersComplete

    /**
     * What [browsers] means: [NOT_YET] (never read, or the list changed since
     * the last read), [UNAVAILABLE] (the last read failed), or [ANSWERED]
     * (the last read succeeded).
     */
    enum class Answer {
        NOT_YET,
        UNAVAILABLE,
        ANSWERED,
    }

    private val _browsersAnswer = MutableStateFlow(Answer.NOT_YET)
    val browsersAnswer: StateFlow<Answer> get() = _browsersAnswer

    /**
     * Counts the list reads asked and the latest one applied, so an older
     * read never overwrites a newer one or a change made after it was asked.
     */
    private var listAsked = 0
    private var listApplied = 0

    /**
     * Reads the browsers this account is signed in on. A failed read keeps
     * the rows on screen and marks the list [Answer.UNAVAILABLE].
     */
    suspend fun refreshBrowsers() {
        val gen = generation
        val ask = ++listAsked
        val read = try {
            sessions()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // The generation check comes before the ask check, so a read from before sign-out never
        // advances listApplied in the new session.
        if (gen != generation) {
            return // signed out since this read was asked
        }
        // listChanged sets listApplied to listAsked, so a read asked before a revoke or approval
        // lands here and is dropped. With listAsked at 3, a change sets listApplied to 3 and only
        // read 4 or later can apply.
        if (ask <= listApplied) {
            return // overtaken by a newer read or a change to the list
        }
        listApplied = ask
        if (read == null) {
            _browsersAnswer.value = Answer.UNAVAILABLE
            return
        }
        // Rows are merged with the previous list by id, which is what lets an incomplete read keep
        // rows it did not return.
        _browsers.value = read.shown(_browsers.value) { it.id }
        _browsersComplete.value = read.complete
        _browsersAnswer.value = Answer.ANSWERED
    }

    /**
     * Ends one browser session, drops it from the list and reads the list
     * again. A failed revoke changes nothing.
     */
    suspend fun end(id: String) {
        val gen = generation
        try {
            revoke(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        if (gen != generation) {
            return
        }
        _browsers.value = _browsers.value.filterNot { it.id == id }
        // This runs before the refresh below, so any read started earlier cannot restore the
        // removed row.
        listChanged()
        val step = _step.value
        // Entering, Looking, Asking and Refused are left alone, so ending a session never
        // interrupts a code the person is still working on.
        if (step is Step.Approved || step is Step.Approving) {
            // A finished or running approval no longer speaks for the list.
            stepEpoch++
            _step.value = Step.Entering
        }
        refreshBrowsers()
    }

    /**
     * Signed out: the step and the list are forgotten, and anything still in
     * flight from before is ignored by the generation check.
     */
    fun signedOut() {
        // Bumping the generation makes every read, revoke and approval still in flight discard its
        // result, and bumping the epoch does the same for lookups.
        generation++
        stepEpoch++
        _step.value = Step.Entering
        _browsers.value = emptyList()
        _browsersComplete.value = true
        _browsersAnswer.value = Answer.NOT_YET
    }

    /**
     * Turns this code into the question it asks. A question, never an action:
     * nothing is approved here.
     */
    suspend fun open(raw: String) {
        val code = WebCode.normalize(raw)
        // Every new step takes a fresh epoch, so a lookup still in flight from an earlier code
        // finds its epoch stale and leaves the screen alone.
        val epoch = ++stepEpoch
        if (code == null) {
            _step.value = Step.Refused(WebSignInWords.NOT_A_CODE)
            return
        }
        _step.value = Step.Looking(code)
        try {
            val who = lookup(code)
            if (epoch == stepEpoch) {
                // The token pairs the generation with a per-question counter, so a question asked
                // after sign-out never matches one asked before it, even if the counter values
                // repeat.
                _step.value = Step.Asking(code, who, AskToken(generation, ++asked))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (epoch == stepEpoch) {
                _step.value = Step.Refused(refusal(e))
            }
        }
    }

    /**
     * Say yes. Answers only the question that is standing now: a tap for an
     * older question does nothing.
     */
    suspend fun approve(shown: Step.Asking) {
        val standing = _step.value
        // Tokens are compared, not codes, so the same code looked up twice still counts as two
        // questions and a tap on the first does nothing.
        if (standing !is Step.Asking || standing.token != shown.token) {
            return
        }
        val epoch = ++stepEpoch
        val gen = generation
        _step.value = Step.Approving(shown.code)
        try {
            approveCode(shown.code)
            // The generation is checked before listChanged, so an approval that finishes after
            // sign-out touches neither the list nor the step.
            if (gen != generation) {
                // Signed out while the approval was in flight.
                return
            }
            // The approval changed the list.
            listChanged()
            // The list is marked changed even when the step was superseded, since the approval
            // went through either way.
            if (epoch == stepEpoch) {
                _step.value = Step.Approved(shown.who)
            }
            refreshBrowsers()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (epoch == stepEpoch) {
                _step.value = Step.Refused(refusal(e))
            }
        }
    }

    /**
     * The page's account is not this one. Forgets the code being looked up
     * and nothing more.
     */
    fun notMe() {
        // Only the step epoch moves here, so the browser list and any list read in flight stay
        // valid.
        stepEpoch++
        _step.value = Step.Entering
    }

    /** The list changed: reads asked before now are stale. */
    private fun listChanged() {
        listApplied = listAsked
        _browsersAnswer.value = Answer.NOT_YET
    }

    /**
     * A client error other than a timeout or rate limit means the code was
     * refused; anything else is shown as not reaching the service.
     */
    private fun refusal(error: Throwable): Line {
        val status = httpStatus(error)
        // 408 and 429 are client statuses, but they say nothing about the code, so they are shown
        // as not reaching the service. A 404 shows as refused, while a 408, a 503 or an error with
        // no status shows as not reached.
        if (status != null && status in 400 until 500 && status != 408 && status != 429) {
            return WebSignInWords.CODE_REFUSED
        }
        return Words.failure(Failure.NotReached)
    }
}
