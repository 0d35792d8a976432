package network.handsoff.phone

import java.io.IOException
import kotlinx.coroutines.delay

/** Bounded retry for a token fetch. [fetch] throws [IOException] on failure.
 *  [onTry]/[onFail] report each attempt and its failure cause; the pause between
 *  attempts grows linearly ([pauseMs]). [pause] is injectable so a test runs without sleeping */
object TokenRetry {

    /** total fetch attempts before giving up */
    const val TRIES = 3

    /** pause after the failed try [failedTry] (first try = 1): linear ramp (1s, 2s) */
    fun pauseMs(failedTry: Int): Long = failedTry * 1_000L

    /** fetch via [fetch] up to [TRIES] times; returns the first success or rethrows the last
     *  failure once exhausted or on a [TokenAnsweredException], which is terminal */
    suspend inline fun <T> run(
        crossinline onTry: (Int) -> Unit,
        crossinline onFail: (Int, IOException) -> Unit,
        noinline pause: suspend (Long) -> Unit = { delay(it) },
        crossinline fetch: suspend () -> T,
    ): T {
        // Attempts are counted from 1, matching pauseMs and the TRIES check.
        var n = 1
        while (true) {
            onTry(n)
            try {
                // Only IOException is retried; any other exception escapes on the first attempt.
                return fetch()
            } catch (e: IOException) {
                onFail(n, e)
                // onFail still reports the final or terminal failure before it is rethrown.
                if (e is TokenAnsweredException || n >= TRIES) throw e
                // With TRIES = 3 this pauses 1000 ms after try 1 and 2000 ms after try 2; no pause
                // follows the last try.
                pause(pauseMs(n))
            }
            // Reached only after a retryable failure, since success returns and terminal failures
            // throw.
            n++
        }
    }
}
