/*
 * Uploads one recording file, resuming from whatever the server reports holding. `send` first
 * probes with an empty body, a query range and the file's SHA-256. If the server lists the pieces
 * it holds, `round` sends the missing ranges on a short-lived thread pool; otherwise `sendInOrder`
 * sends chunks one at a time from the reported offset. `captureGuarded`, `guarded` and `observed`
 * return new Uploaders with the same settings around a wrapped transport. Every retry loop counts
 * failures against `patience` and calls `wait` with the count; only `complete` runs without
 * checking `stopped`.
 */
package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import kotlin.math.max
import kotlin.math.min

import network.handsoff.phone.CallManifest

/**
 * Uploads one recording to the server, resuming from what the server
 * already holds: missing pieces in parallel when the server lists them,
 * otherwise chunk by chunk from the reported offset. Transient failures
 * are retried up to [patience] rounds.
 */
class Uploader(
    val transport: UploadTransport,
    private val chunkSize: Int = DIRECT_PIECE,
    private val patience: Int = 5,
    private val wait: (round: Int) -> Unit = { Thread.sleep(1000L * minOf(30L, 1L shl it)) },
    // Number of pieces uploaded at the same time.
    private val parallel: Int = 3,
    private val stopped: () -> Boolean = { false },
) {
    // Result of one parallel round as read by `send`: `VERIFIED` ends the upload, `WRONG` counts
    // toward the three-strike limit, `PROGRESS` resets failures, and `NOTHING` is treated as
    // transient.
    private enum class Round { VERIFIED, WRONG, PROGRESS, NOTHING }

    // Private marker for a retryable outcome, caught next to `IOException` by every loop so it
    // counts against `patience`.
    private class Transient : Exception()

    // A null lease returns this uploader unchanged; otherwise requests go through
    // `lease.transport` when set, or this uploader's transport.
    fun captureGuarded(lease: CaptureUploadGate.Lease?): Uploader {
        if (lease == null) return this

        fun check(lease: CaptureUploadGate.Lease) {
            if (!lease.current()) throw UploadError.Held("identity-mismatch")
        }

        val base = lease.transport ?: transport
        val guardedTransport = object : UploadTransport {
            override fun put(
                callId: String,
                personId: String,
                file: String,
                contentRange: String?,
                sha256: String?,
                body: ByteArray,
            ): UploadReply {
                // The lease is checked on each request rather than once at wrap time, so a lease
                // that stops being current halts the very next call.
                check(lease)
                return base.put(callId, personId, file, contentRange, sha256, body)
            }

            override fun archived(callId: String, personId: String): ArchiveReply {
                check(lease)
                return base.archived(callId, personId)
            }
        }
        return Uploader(guardedTransport, chunkSize, patience, wait, parallel, stopped)
    }

    // Only `put` runs inside `clearance.dispatch` for `folder`; `archived` and `pieces` go
    // straight to this uploader's transport.
    fun guarded(folder: File, clearance: StopGate.Cleared): Uploader = Uploader(
        object : UploadTransport {
            override fun put(
                callId: String,
                personId: String,
                file: String,
                contentRange: String?,
                sha256: String?,
                body: ByteArray,
            ): UploadReply = clearance.dispatch(folder) {
                transport.put(callId, personId, file, contentRange, sha256, body)
            }

            override fun archived(callId: String, personId: String): ArchiveReply =
                transport.archived(callId, personId)

            override fun pieces(callId: String): UploadAttribution.CallPieces? = transport.pieces(callId)
        },
        chunkSize,
        patience,
        wait,
        parallel,
        stopped,
    )

    fun observed(folder: File): Uploader {
        // Records every attempt, with its status or as failed, before passing the outcome on.
        fun <T> noting(
            file: File,
            kind: String,
            call: () -> T,
            status: (T) -> Int,
        ): T {
            // Only an `IOException` is recorded as a failed attempt before being rethrown; any
            // other exception leaves without a record.
            val result = try {
                call()
            } catch (error: IOException) {
                UploadVisibility.attempt(file, kind, null, true)
                throw error
            }
            UploadVisibility.attempt(file, kind, status(result), false)
            return result
        }

        val base = transport
        val recording = object : UploadTransport {
            override fun put(
                callId: String,
                personId: String,
                file: String,
                contentRange: String?,
                sha256: String?,
                body: ByteArray,
            ): UploadReply {
                val kind = when {
                    contentRange?.startsWith("bytes */") == true -> "verify"
                    file == "upload-complete" -> "complete"
                    else -> "piece"
                }
                return noting(folder, kind, {
                    base.put(callId, personId, file, contentRange, sha256, body)
                }, UploadReply::status)
            }

            override fun putPiece(
                callId: String,
                personId: String,
                file: File,
                from: Long,
                until: Long,
                size: Long,
                sha256: String,
            ): UploadReply = noting(folder, "piece", {
                base.putPiece(callId, personId, file, from, until, size, sha256)
            }, UploadReply::status)

            override fun archived(callId: String, personId: String): ArchiveReply = noting(
                folder,
                "archived",
                { base.archived(callId, personId) },
                ArchiveReply::status,
            )

            override fun pieces(callId: String): UploadAttribution.CallPieces? = base.pieces(callId)
        }
        return Uploader(recording, chunkSize, patience, wait, parallel, stopped)
    }

    fun send(file: File, callId: String, personId: String) {
        val total = file.length()
        val sha = CallManifest.sha256(file)
        var failures = 0
        var wrongs = 0
        while (!stopped()) {
            try {
                // The probe has an empty body and carries the whole file's digest, so a 200 with
                // `verified` true means the server already has the complete, matching file.
                val probe = transport.put(callId, personId, file.name, ChunkPlan.query(total), sha, ByteArray(0))
                if (probe.status == 200 && probe.verified == true) return
                permanent(probe)?.let { throw it }
                // `wrongs` lives across loop passes and is handed to `sendInOrder`, so the third
                // 422 ends the upload whichever path it arrives on.
                if (probe.status == 422 && ++wrongs >= 3) throw UploadError.WrongOnArrival
                // Any status other than 200 or 422, or a reply without an offset, is retried. A
                // 422 below the limit that carries an offset carries on.
                if (probe.status != 200 && probe.status != 422 || probe.offset == null) throw Transient()
                val piecesOnServer = probe.have
                if (piecesOnServer == null) {
                    // From here `sendInOrder` owns all retries, and `send` returns when it does.
                    sendInOrder(file, callId, personId, total, sha, probe.offset, wrongs)
                    return
                }

                val missing = PiecePlan.missing(total, chunkSize, piecesOnServer)
                // An empty missing list on an unverified file means the server holds every piece
                // but has not confirmed the digest, so the round is retried.
                if (missing.isEmpty()) throw Transient()
                when (round(missing, file, callId, personId, total, sha)) {
                    Round.VERIFIED -> return
                    Round.WRONG -> if (++wrongs >= 3) throw UploadError.WrongOnArrival
                    Round.PROGRESS -> failures = 0
                    Round.NOTHING -> throw Transient()
                }
                // Every outcome that reaches here skips both failure counting and backoff,
                // including a `WRONG` below the limit.
                continue
            } catch (error: UploadError) {
                throw error
            } catch (_: IOException) {
            } catch (_: Transient) {
            }
            // With `patience` 5, the fifth consecutive failure throws. With the default wait, the
            // pauses before that are 2, 4, 8 and 16 seconds.
            if (++failures >= patience) throw UploadError.GaveUp
            wait(failures)
        }
        // Reached only once `stopped()` turns true; a stop is reported as `GaveUp`.
        throw UploadError.GaveUp
    }

    private fun round(
        missing: List<LongRange>,
        file: File,
        callId: String,
        personId: String,
        total: Long,
        sha: String,
    ): Round {
        // Example: 5 missing ranges with `parallel` 3 gives 3 threads, and 1 missing range gives 1
        // thread.
        val workers = max(1, min(parallel, missing.size))
        // A fresh pool is built for each round. Daemon threads do not keep the JVM alive if a
        // round is abandoned.
        val executor = Executors.newFixedThreadPool(workers, ThreadFactory { runnable ->
            Thread(runnable, "upload-piece").apply { isDaemon = true }
        })
        val results = try {
            // `invokeAll` blocks until every piece has finished. `runCatching` keeps one failure
            // from hiding the others, and `range.last + 1` turns the inclusive range into an
            // exclusive end: 0..8388607 becomes 0 until 8388608.
            executor.invokeAll(missing.map { range ->
                Callable {
                    runCatching {
                        transport.putPiece(
                            callId,
                            personId,
                            file,
                            range.first,
                            range.last + 1,
                            total,
                            sha,
                        )
                    }
                }
            }).map { it.get() }
        } finally {
            // Runs in `finally`, so the threads are released even when `invokeAll` is interrupted.
            executor.shutdownNow()
        }
        // A `NotCleared` from any piece is rethrown before any reply is examined.
        results.mapNotNull { it.exceptionOrNull() as? StopGate.NotCleared }
            .forEach { throw it }

        var progress = false
        var wrong = false
        // Replies are scanned in list order. A verified 200 returns at once even if other pieces
        // failed, while a permanent refusal throws at once. Failed pieces are skipped here.
        results.forEach { result ->
            val reply = result.getOrNull() ?: return@forEach
            if (reply.status == 200 && reply.verified == true) return Round.VERIFIED
            permanent(reply)?.let { throw it }
            if (reply.status == 422) wrong = true
            if (reply.status == 200) progress = true
        }
        // Next, the first remaining exception is rethrown. `send` counts an `IOException` as a
        // failed round; other types leave `send`.
        results.forEach { result -> result.exceptionOrNull()?.let { throw it } }
        // A 422 outweighs progress, so a round containing both is counted as wrong.
        return when {
            wrong -> Round.WRONG
            progress -> Round.PROGRESS
            else -> Round.NOTHING
        }
    }

    private fun sendInOrder(
        file: File,
        callId: String,
        personId: String,
        total: Long,
        sha: String,
        serverHas: Long?,
        wrongs: Int,
    ) {
        // A null offset means the server's position is unknown, and the next pass probes before
        // sending anything.
        var offset = serverHas
        var retries = 0
        var wrongCount = wrongs
        while (!stopped()) {
            try {
                if (offset == null) {
                    val probe = transport.put(callId, personId, file.name, ChunkPlan.query(total), sha, ByteArray(0))
                    if (probe.status == 200 && probe.verified == true) return
                    permanent(probe)?.let { throw it }
                    if (probe.status == 422 && ++wrongCount >= 3) throw UploadError.WrongOnArrival
                    if (probe.status == 200 || probe.status == 422) {
                        // A 422 below the limit still resumes from the offset the server reports.
                        offset = probe.offset ?: throw Transient()
                        continue
                    }
                    throw Transient()
                }

                // Any plan other than `Send` clears the offset, so the next pass probes the server
                // again.
                val plan = ChunkPlan.next(total, offset!!, chunkSize) as? ChunkPlan.Send
                if (plan == null) {
                    offset = null
                    continue
                }
                val body = ByteArray((plan.end - plan.start).toInt())
                // Each chunk is read fresh from disk at `plan.start`; `use` closes the file even
                // if the read fails.
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(plan.start)
                    raf.readFully(body)
                }
                val reply = transport.put(
                    callId,
                    personId,
                    file.name,
                    plan.contentRange(total),
                    if (plan.last) sha else null,
                    body,
                )
                when (reply.status) {
                    // A 200 finishes only on the last chunk with `verified` true; otherwise it
                    // advances to the server's offset, or to `plan.end` if none is given. A 409
                    // adopts the server's offset, and a null offset forces a probe. A 422 restarts
                    // from byte 0.
                    200 -> if (plan.last && reply.verified == true) return else offset = reply.offset ?: plan.end
                    409 -> offset = reply.offset
                    422 -> {
                        if (++wrongCount >= 3) throw UploadError.WrongOnArrival
                        offset = 0L
                    }
                    else -> {
                        permanent(reply)?.let { throw it }
                        throw Transient()
                    }
                }
                // Any handled reply resets the retry count, so `patience` limits consecutive
                // failures only.
                retries = 0
                continue
            } catch (error: UploadError) {
                throw error
            } catch (_: IOException) {
            } catch (_: Transient) {
            }
            if (++retries >= patience) throw UploadError.GaveUp
            wait(retries)
            // After a failure the server's position is unknown, so the next attempt probes first.
            offset = null
        }
        throw UploadError.GaveUp
    }

    /** A refusal we must not mistake for the provider going quiet. */
    private fun permanent(reply: UploadReply): UploadError? =
        if (reply.status in listOf(400, 401, 403, 404, 413)) {
            UploadError.Refused(reply.status, reply.error)
        } else {
            null
        }

    /**
     * Probes the file on the server without sending a digest and returns
     * once the server answers 200 with no pieces held and no verified copy.
     */
    fun retire(callId: String, personId: String, file: String) {
        // A 200 that still lists pieces or reports a verified copy is retried like any transient
        // reply, until the server drops the file or `patience` runs out.
        var rounds = 0
        while (!stopped()) {
            try {
                val reply = transport.put(callId, personId, file, ChunkPlan.query(1), null, ByteArray(0))
                if (reply.status == 200 && reply.have.orEmpty().isEmpty() && reply.verified != true)
                    return
                permanent(reply)?.let { throw it }
                throw Transient()
            } catch (error: UploadError) {
                throw error
            } catch (_: IOException) {
            } catch (_: Transient) {
            }
            if (++rounds >= patience) throw UploadError.GaveUp
            wait(rounds)
        }
        throw UploadError.GaveUp
    }

    // Unlike the other loops, this one never checks `stopped`. It ends only on 200, a refusal or
    // `GaveUp`.
    fun complete(callId: String, personId: String) {
        var rounds = 0
        while (true) {
            try {
                val reply = transport.put(callId, personId, "upload-complete", null, null, ByteArray(0))
                if (reply.status == 200) return
                // A 409 is a refusal here, whereas `sendInOrder` treats a 409 as a position
                // resync.
                if (reply.status == 409) throw UploadError.Refused(409, reply.error)
                permanent(reply)?.let { throw it }
                throw Transient()
            } catch (error: UploadError) {
                throw error
            } catch (_: IOException) {
            } catch (_: Transient) {
            }
            if (++rounds >= patience) throw UploadError.GaveUp
            wait(rounds)
        }
    }

    companion object {
        /**
         * 8 MiB, which is 8,388,608 bytes: the default `chunkSize`, used both for ordered chunks
         * and for the piece ranges from `PiecePlan.missing`.
         */
        const val DIRECT_PIECE = 8 * 1024 * 1024
    }
}
