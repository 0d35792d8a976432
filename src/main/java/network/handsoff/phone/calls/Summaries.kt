package network.handsoff.phone.calls

import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Store behind the call summaries view. Holds the archive rows, whether the
 * archive has answered yet, the open caller and the page shown for it
 * (Loading until the fetch answers; Shown, Failed, Withdrawn or Unconfirmed
 * after that).
 *
 * There is one hide rule: a shown page whose confirmedAt is FAIL_CLOSED_AFTER
 * seconds old or older drops to Unconfirmed.
 */
class Summaries(
    private val list: suspend () -> EditionListing,
    private val fetch: suspend (String) -> Edition,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val pause: suspend (Double) -> Unit = { s -> kotlinx.coroutines.delay((s * 1000).toLong()) },
    private val markRead: suspend (List<EditionRow>) -> Unit = { throw IllegalStateException("mark-read unavailable") },
) {
    private val _rows = MutableStateFlow<List<EditionRow>>(emptyList())
    val rows: StateFlow<List<EditionRow>> get() = _rows
    private val _answered = MutableStateFlow(false)
    val answered: StateFlow<Boolean> get() = _answered
    private val _openCallId = MutableStateFlow<String?>(null)
    val openCallId: StateFlow<String?> get() = _openCallId
    private val _page = MutableStateFlow<EditionPage>(EditionPage.Loading)
    val page: StateFlow<EditionPage> get() = _page
    var failedAs: String? = null; private set

    private var confirmedAt: Long? = null   // when the last accepted answer was asked for, client clock
    val unread: Int get() = _rows.value.count { !it.read }

    /** Whether the archive holds anything unread. */
    val canMarkAllRead: Boolean get() = _rows.value.any { !it.read }

    /**
     * Mark the archive read. Flips the unread rows locally, then hands them to
     * markRead.
     *
     * If markRead fails, the rows it was given are flipped back to unread.
     */
    suspend fun markAllRead() {
        val held = _rows.value.filter { !it.read }
        if (held.isEmpty()) return
        val heldValues = held.map { it.callId to it.version }.toSet()
        // Every row that is unread at this point gets flipped, including rows that arrive later
        // than the snapshot held was taken.
        _rows.value = _rows.value.map { if (it.read) it else it.copy(read = true) }
        try { markRead(held) } catch (e: Exception) {
            // Roll back only the rows (by call and version) that this call flipped.
            _rows.value = _rows.value.map {
                // Rows are matched by call and version, so a row that was replaced by a newer
                // version while markRead ran is left as it is.
                if (it.callId to it.version in heldValues) it.copy(read = false) else it
            }
            // The rollback also runs on cancellation, and then the cancellation is passed on.
            if (e is kotlinx.coroutines.CancellationException) throw e
        }
    }

    /** Pull the archive in and re-validate the open edition. */
    suspend fun refresh() {
        tick()
        coroutineScope {
            // The revalidation runs at the same time as the listing read, and refresh() returns
            // only after both have finished.
            val again = launch { revalidate() }   // revalidate() noops at once when no edition is open
            readList()
            again.join()
        }
    }

    /**
     * The archive read. A failed listing is ignored and the rows already held
     * are kept; a listing that lands after a newer one or after sign-out is
     * discarded.
     *
     * A complete listing that no longer carries the caller whose edition is
     * shown means the report was removed: the page becomes Withdrawn.
     */
    private var listSent = 0
    private var listUsed = 0
    private var sent = 0
    private var used = 0
    /** A nap in progress (watch()'s sleep), with the instant it wakes — so a
     *  fresh show can cut it short (wakeForDeadline). */
    private var nap: Pair<Job, Long>? = null
    private suspend fun readList() {
        val expected = ++listSent
        // Takes a number from the shared sequence that open() and revalidate() also use, so a
        // Withdrawn verdict from this listing cannot override a newer page decision, and a fetch
        // that lands later is not overridden by it.
        val stamp = ++sent
        val stamped = nowMs()
        val got = try { list() } catch (e: kotlinx.coroutines.CancellationException) { throw e }
                  catch (e: Exception) { return }
        // Listing requests have their own counter, so a listing that returns after a newer one was
        // answered, or after signedOut() moved listUsed up, is dropped here.
        if (expected <= listUsed) return
        listUsed = expected
        _rows.value = got.rows; _answered.value = true
        val openCall = _openCallId.value ?: return
        // Only a complete listing can tell that the open caller's report is
        // gone; a partial one says nothing about absent rows.
        if (got.complete && _page.value is EditionPage.Shown && stamp > used) {
            if (got.rows.any { it.callId == openCall }) return
            used = stamp; confirmedAt = stamped
            _page.value = EditionPage.Withdrawn(EditionWords.WITHDRAWN)
        }
    }

    /**
     * A row was picked: the page shows Loading until the fetch answers. A
     * fetch failure fails the page as not-here (404) or not-reached, and an
     * answer that arrives too late leaves it Unconfirmed.
     */
    suspend fun open(callId: String) {
        _openCallId.value = callId; _page.value = EditionPage.Loading; failedAs = null; confirmedAt = null
        val expected = ++sent
        val stamped = nowMs()
        try {
            val e = fetch(callId)
            // The result counts only if the same caller is still open and no newer request has
            // decided the page. A late answer still takes used, so it shows Unconfirmed instead of
            // staying on Loading.
            if (_openCallId.value == callId && expected > used) { used = expected; if (!show(e, stamped)) _page.value = EditionPage.Unconfirmed(EditionWords.UNCONFIRMED) }
        } catch (e: kotlinx.coroutines.CancellationException) { throw e }
          catch (e: Exception) {
              if (_openCallId.value == callId && expected > used) {
                  used = expected
                  // 404 means the edition does not exist; anything else means it
                  // could not be reached. Both the page and failedAs keep them apart.
                  val poof = httpStatus(e) == 404
                  failedAs = if (poof) "edition-not-found" else "edition-not-reached"
                  _page.value = EditionPage.Failed(if (poof) EditionWords.NOT_HERE else EditionWords.NOT_REACHED)
              }
          }
    }

    /**
     * Re-fetch the open caller's edition. A fresh answer is shown again. A 4xx
     * answer turns a page already on screen into Withdrawn, and a page still
     * Loading or Failed into Failed (404 as not-here). Any other failure leaves
     * the page as it is.
     */
    suspend fun revalidate() {
        val callId = _openCallId.value ?: return
        val expected = ++sent
        val stamped = nowMs()
        try {
            val e = fetch(callId)
            // Unlike open(), a stale answer does not claim used, so a slow revalidation leaves the
            // page as it was and gives a later request the chance to win.
            if (_openCallId.value == callId && expected > used) { if (!show(e, stamped)) return; used = expected }
        } catch (e: kotlinx.coroutines.CancellationException) { throw e }
          catch (e: Exception) {
              // Exceptions with no HTTP status, such as network errors, leave the page unchanged
              // so that an outage does not withdraw an edition already shown.
              val status = httpStatus(e) ?: return
              if (_openCallId.value == callId && expected > used) {
                  if (status in 400..499) {
                      // A 4xx also resets the countdown. hideIn() only counts down for Shown
                      // pages, though, so it has no effect on a Withdrawn or Failed page.
                      used = expected; confirmedAt = stamped
                      if (_page.value is EditionPage.Loading || _page.value is EditionPage.Failed) {
                          // Nothing shown yet: fail the page the way open() does.
                          val poof = status == 404
                          failedAs = if (poof) "edition-not-found" else "edition-not-reached"
                          _page.value = EditionPage.Failed(if (poof) EditionWords.NOT_HERE else EditionWords.NOT_REACHED)
                      } else _page.value = EditionPage.Withdrawn(EditionWords.WITHDRAWN)
                  }
              }
          }
    }

    /** Show a fetched edition and mark its row read. An answer that is already
     *  FAIL_CLOSED_AFTER seconds old (counted from when it was asked for) is not
     *  shown and false is returned; otherwise the hide countdown starts from
     *  the time it was asked for. */
    private fun show(e: Edition, asked: Long): Boolean {
        // Age is counted from when the request was sent, not from when the answer arrived. For
        // example, a request sent at 1000 ms and answered at 47000 ms is 46 s old and is refused,
        // because 46 ≥ 45.
        val ageS = (nowMs() - asked) / 1000.0
        if (ageS >= Summaries.FAIL_CLOSED_AFTER) return false
        confirmedAt = asked; failedAs = null
        // Setting an equal value is skipped. A StateFlow already ignores equal values, so this
        // only avoids building a new object.
        if (_page.value != EditionPage.Shown(e)) _page.value = EditionPage.Shown(e)
        val i = _rows.value.indexOfFirst { it.callId == e.callId }
        if (i >= 0 && _rows.value[i].read == false) {
            // The caller's row is read once its edition is on screen.
            val updated = _rows.value.toMutableList(); updated[i] = updated[i].copy(read = true)
            _rows.value = updated
        }
        wakeForDeadline()   // the new deadline may come before the current nap ends
        return true
    }

    /** Seconds until the shown edition hides, or null with nothing to hide. */
    private fun hideIn(): Double? {
        val at = confirmedAt
        return if (_page.value is EditionPage.Shown && at != null)
            // Example: confirmedAt = 10000 ms and now = 40000 ms gives (10000 + 45000 − 40000) /
            // 1000 = 15 s. Once the deadline has passed the result is clamped to 0.
            max(0.0, (at + Summaries.FAIL_CLOSED_AFTER * 1000 - nowMs().toDouble()) / 1000) else null
    }

    /**
     * If watch() is napping past the current hide deadline, cancel the nap so
     * the deadline is checked on time; a nap that ends earlier is left alone.
     */
    private fun wakeForDeadline() {
        val (job, wakes) = nap ?: return
        val n = hideIn() ?: return
        // The nap is only cancelled if it would wake after the hide deadline.
        if (nowMs() + (n * 1000).toLong() < wakes) job.cancel()
    }

    /** Enforce the hide deadline: a shown edition whose time is up becomes
     *  Unconfirmed. Safe to call at any time. */
    fun tick() {
        val n = hideIn() ?: return
        // Only a Shown page can reach this point, because hideIn() returns null for every other
        // page.
        if (n <= 0) _page.value = EditionPage.Unconfirmed(EditionWords.UNCONFIRMED)
    }

    /** Loop while an edition is open: nap until the next tick, hide deadline or
     *  revalidation, whichever comes first (at most TICK_EVERY seconds), then
     *  tick and, every REVALIDATE_EVERY seconds, revalidate in the background. */
    suspend fun watch() {
        var n = nowMs() + (Summaries.REVALIDATE_EVERY * 1000).toLong()
        while (coroutineContext.isActive && _openCallId.value != null) {
            // Example: hide due in 3 s and revalidation due in 12 s gives a gap of 3, which is
            // then capped by TICK_EVERY to 3.
            val gap = minOf((hideIn() ?: Double.POSITIVE_INFINITY), (n - nowMs()) / 1000.0)
            val napped = minOf(Summaries.TICK_EVERY, gap)
            // A gap of zero or less skips the nap, so the tick runs right away.
            if (napped > 0) { coroutineScope {
                val nap = launch { pause(napped) }
                this@Summaries.nap = nap to nowMs() + (napped * 1000).toLong()
                // When wakeForDeadline() cancels this child, join() returns without throwing, so
                // watch() keeps going. Only cancelling watch() itself stops the loop.
                nap.join()
            }; this@Summaries.nap = null }   // the nap ended or was cancelled
            // The loop state is checked again after the nap, because close() or cancellation may
            // have happened during it.
            if (!(coroutineContext.isActive && _openCallId.value != null)) break
            tick()
            // Revalidation is launched in scope instead of inline, so a slow fetch does not hold
            // up the ticks.
            if (nowMs() >= n) { n = nowMs() + (Summaries.REVALIDATE_EVERY * 1000).toLong(); scope.launch { revalidate() } }
        }
    }

    fun close() {
        _openCallId.value = null; _page.value = EditionPage.Loading; failedAs = null; confirmedAt = null
    }

    /**
     * Sign-out: close the open edition, drop the rows and the answered flag.
     * Any fetch or list already in flight is discarded when it lands, because
     * its request number is no newer than the ones marked used here.
     */
    fun signedOut() {
        close()
        _rows.value = emptyList(); _answered.value = false
        // Every request number handed out so far is marked used, so results from before sign-out
        // are ignored when they land.
        listUsed = listSent; used = sent
    }

    companion object {
        /** Seconds after which a shown edition hides unless re-confirmed. */
        const val FAIL_CLOSED_AFTER = 45.0
        const val REVALIDATE_EVERY = 15.0
        // Longest single nap in watch().
        const val TICK_EVERY = 5.0
    }
}
