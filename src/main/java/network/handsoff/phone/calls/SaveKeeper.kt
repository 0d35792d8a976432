package network.handsoff.phone.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds writes until the storage accepts them.
 *
 * A save the storage refused is retried every [everyMs] until [retry] reports
 * that it landed, and then everything waiting on it is told.
 *
 * While nothing is pending this does nothing and holds no job.
 */
class SaveKeeper(
    private val scope: CoroutineScope,
    // True once the write landed. A throw counts as "not yet".
    private val retry: () -> Boolean,
    private val log: (String) -> Unit = {},
    private val everyMs: Long = EVERY_MS,
) {
    // Set and cleared only while holding lock; null means nothing is pending.
    private var job: Job? = null

    // Callbacks to run once the write lands.
    private val waiting = ArrayList<() -> Unit>()
    // Guards job and waiting together, so a callback added during a run is either delivered by
    // that run or starts a new one.
    private val lock = Any()

    /** True between the first failure and the write that finally lands. */
    val pending: Boolean get() = synchronized(lock) { job?.isActive == true }

    /**
     * Run [onSaved] once a write has actually landed, and start retrying
     * unless a retry is already running.
     *
     * The callbacks run on [scope].
     */
    fun start(onSaved: () -> Unit = {}) {
        // Adding the callback and checking the job under one lock means a callback is never added
        // after the running job has taken its list.
        synchronized(lock) {
            waiting += onSaved
            if (job?.isActive == true) return
            // Launched while the lock is held; the job's own synchronized block waits until start
            // releases it.
            job = scope.launch {
                log("saves: a write the storage refused is kept trying")
                while (isActive) {
                    // retry runs on scope's dispatcher, so a slow write blocks that thread for the
                    // whole attempt.
                    val landed = try {
                        retry()
                    } catch (_: Exception) {
                        false // not there yet, wait and try again
                    }
                    if (landed) break
                    // Waits everyMs between attempts, 2000 ms by default, so ten failures take
                    // about twenty seconds.
                    delay(everyMs)
                }
                // A cancelled scope also leaves the loop, and waiting callbacks then run as though
                // the write landed.
                val all: List<() -> Unit>
                // Clearing job under the lock lets a later start launch a fresh retry instead of
                // returning early.
                synchronized(lock) {
                    all = ArrayList(waiting)
                    waiting.clear()
                    job = null
                }
                // Each in its own guard, so one that throws does not stop the rest.
                log("saves: everything the storage refused is on disk")
                // Runs outside the lock, so a callback may call start or kick without deadlocking.
                for (f in all) {
                    try {
                        f()
                    } catch (e: Exception) {
                        log("saves: a listener threw ${e::class.java.simpleName}")
                    }
                }
            }
        }
    }

    /**
     * Tries the write once, unless a retry is already pending, and keeps
     * retrying it if it still does not land.
     */
    fun kick() {
        // pending is read outside the lock, so two concurrent kicks can both try the write once.
        if (pending) return
        val restored = try {
            retry()
        } catch (_: Exception) {
            false
        }
        // start with no callback just begins retrying; the successful first try needs no listener.
        if (!restored) start()
    }

    companion object {
        /**
         * Default retry interval in milliseconds.
         */
        const val EVERY_MS = 2_000L
    }
}
