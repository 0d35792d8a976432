package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import network.handsoff.phone.CallManifest
import network.handsoff.phone.ManifestJson

/**
 * The Stop gate: decides whether a call folder may be uploaded.
 *
 * Before a call may leave, three Stops are applied to its saved files:
 *
 *  - this person's own Stop ([OwnStop]);
 *  - the other person's Stop as this phone kept it ([FarStops]);
 *  - the other person's Stop as the switchboard holds it, whichever of
 *    the two is stricter being kept and cut into the far voice ([FarCut]).
 *
 * Every failure along the way is a [Verdict.Hold].
 */
object StopGate {

    sealed class Verdict {
        /** May upload; [Cleared.dispatch] re-checks the files before sending. */
        class Go(val cleared: Cleared) : Verdict()

        /** Not cleared this time. [counts] says whether the hold is noted
         * towards asking for support ([noteHold]); it is false when the
         * switchboard could not be reached at all. */
        class Hold(val why: String, val counts: Boolean) : Verdict()
    }

    /**
     * Proof that this call was checked: the call.json bytes and the Stop
     * revision that must still hold when the upload is sent.
     */
    class Cleared(
        val callId: String,
        val manifestSha256: String,
        internal val stops: CutoffQueue,
        internal val revision: StopCutoff?,
    ) {
        private val requests = Any()
        /** Runs [send] one at a time, and only while call.json and this
         * call's Stop are still what was checked. */
        fun <T> dispatch(folder: File, send: () -> T): T = synchronized(requests) {
            val manifest = File(folder, "call.json")
            // A missing call.json is treated as changed, so a deleted manifest never passes as
            // cleared.
            if (!manifest.exists() || CallManifest.sha256(manifest) != manifestSha256) {
                throw NotCleared("Manifest changed after clearance")
            }
            // The Stop revision is compared under the queue's dispatch lock, so a Stop queued
            // concurrently is either seen here or lands after the check.
            synchronized(stops.dispatchLock) {
                if (stops.revision(callId) != revision) {
                    throw NotCleared("Stop changed after clearance")
                }
            }
            // send runs while requests is still held, so a second dispatch on the same Cleared
            // waits until this upload returns.
            send()
        }
    }

    class NotCleared(message: String) : IllegalStateException(message)

    private fun said(e: Throwable): String = "${e.javaClass.simpleName}: ${e.message}"

    /**
     * Any exception, including an unchecked one, becomes a counted hold rather than escaping to
     * the caller.
     */
    fun check(folder: File, stops: CutoffQueue, reader: CutoffReader): Verdict = try {
        decide(folder, stops, reader)
    } catch (e: Throwable) {
        Verdict.Hold("the Stops could not be checked (${said(e)})", counts = true)
    }

    private fun decide(folder: File, stops: CutoffQueue, reader: CutoffReader): Verdict {
        val callId = folder.name
        // Taken before any cut, so a Stop that arrives while the folder is checked makes the final
        // revision comparison fail.
        val cutoffBefore = stops.revision(callId)
        if (UploadFolder.readManifest(folder) == null) {
            return Verdict.Hold("call.json cannot be read", counts = true)
        }
        try {
            OwnStop.apply(folder, stops)
        } catch (e: Throwable) {
            return Verdict.Hold("the cut at this person's Stop was not saved (${said(e)})", counts = true)
        }
        // Reread because OwnStop.apply may have rewritten call.json.
        val afterOwn = UploadFolder.readManifest(folder)
            ?: return Verdict.Hold("call.json cannot be read", counts = true)
        val farEntry = afterOwn.files["them-as-heard.mp4"]
        // Only a call with a far voice has the other person's Stop to apply.
        var far: CutoffView? = null
        if (farEntry != null) {
            // The Stop kept on this phone is read before the switchboard is asked.
            val kept = try {
                FarStops.kept(folder)
            } catch (e: IOException) {
                return Verdict.Hold(
                    "the other person's Stop this phone kept cannot be read (${said(e)})", counts = true,
                )
            }
            // A failed switchboard read is remembered, never treated as "no Stop elsewhere".
            var readError: IOException? = null
            val switchboard: CutoffView? = try {
                // A null reply or a null theirs both mean the switchboard holds no far Stop for
                // this call.
                reader.cutoffs(afterOwn.callId, afterOwn.peerId)?.theirs
            } catch (e: IOException) {
                readError = e
                null
            }
            far = FarStops.stricter(kept, switchboard, afterOwn.clock)
            // Written back only when the switchboard's Stop is stricter than the kept one, so the
            // phone keeps the strictest seen.
            if (far != null && far != kept) {
                try {
                    FarStops.keep(folder, far)
                } catch (e: Throwable) {
                    return Verdict.Hold("the other person's Stop could not be kept on the phone (${said(e)})", counts = true)
                }
            }
            // A kept Stop still allows a cut when the switchboard is unreachable; only with no
            // Stop from either side does a read failure hold. Only an Answered error counts
            // towards support, since a connection failure may clear by itself.
            if (far == null && readError != null) {
                return Verdict.Hold(
                    "the switchboard's Stops could not be read (${said(readError)})",
                    counts = readError is SwitchboardLine.Answered,
                )
            }
            if (far != null) {
                val cut = try {
                    FarCut.at(folder, far)
                } catch (e: Throwable) {
                    // A thrown cut is folded into Failed so both paths give the same hold reason.
                    FarCut.Outcome.Failed(said(e))
                }
                if (cut is FarCut.Outcome.Failed) {
                    return Verdict.Hold("the cut at the other person's Stop was not saved (${cut.why})", counts = true)
                }
            }
        }
        val manifestFile = File(folder, "call.json")
        // Hashed before the reread, so any rewrite between here and the final check is caught.
        val bytesBefore = CallManifest.sha256(manifestFile)
        val withFar = UploadFolder.readManifest(folder)
            ?: return Verdict.Hold("call.json cannot be read", counts = true)
        // The saved call.json must already end at this person's queued Stop.
        val ownCutoff = stops.entry(withFar.callId)?.cutoff
        if (ownCutoff != null) {
            val until = withFar.consent.untilSeconds
            // The 1e-9 tolerance absorbs floating rounding; a consent with no end counts as not
            // cut.
            if (until == null || until > ownCutoff.seconds + 1e-9) {
                return Verdict.Hold("this person's Stop at ${ownCutoff.seconds} s is not in the saved call.json", counts = true)
            }
        }
        // The far voice's track must end at the other person's Stop.
        if (far != null && withFar.files["them-as-heard.mp4"] != null) {
            val farEnd = FarCutoff.localEnd(far, withFar.clock)
                ?: return Verdict.Hold(
                    "the far voice is still listed though the other person's Stop cannot be placed on this call's clock",
                    counts = true,
                )
            val track = withFar.tracks.firstOrNull { it.file == "them-as-heard.mp4" }
                ?: return Verdict.Hold("the far voice is listed with no track", counts = true)
            // The end of the last covered span wins over endSeconds; a track that starts at or
            // after the Stop is held as well.
            val trackEnd = track.covered.lastOrNull()?.getOrNull(1) ?: track.endSeconds
            // 1e-6 tolerates rounding in the track's written end.
            if (track.startSeconds >= farEnd || trackEnd > farEnd + 1e-6) {
                return Verdict.Hold("the far voice runs past the other person's Stop at $farEnd s", counts = true)
            }
        }
        // Nothing may have changed while it was checked.
        if (CallManifest.sha256(manifestFile) != bytesBefore) return Verdict.Hold("call.json changed while it was checked", counts = true)
        if (stops.revision(withFar.callId) != cutoffBefore) return Verdict.Hold("Stop changed during clearance", counts = true)
        // The pre-check revision goes into Cleared, so dispatch and holds compare against the
        // state before this pass began.
        return Verdict.Go(Cleared(withFar.callId, bytesBefore, stops, cutoffBefore))
    }

    /** True while call.json's bytes and the Stop revision are still the
     * ones that were checked. */
    fun holds(folder: File, cleared: Cleared): Boolean {
        val manifest = File(folder, "call.json")
        return cleared.stops.revision(cleared.callId) == cleared.revision &&
            manifest.exists() && CallManifest.sha256(manifest) == cleared.manifestSha256
    }

    /** [sinceMs] is when the folder was first held, [passes] how many
     * counted holds were noted, [why] the newest reason, and
     * [supportAskedMs] when support was asked, if it was. */
    data class HoldNote(
        val sinceMs: Long,
        val passes: Int,
        val why: String,
        val supportAskedMs: Long? = null,
    )

    fun readHold(folder: File): HoldNote? {
        /**
         * An unreadable file or a note without sinceMs reads as no note; a missing pass count is 0
         * and a missing reason is empty.
         */
        val obj = try { Json.obj(File(folder, HELD).readText()) } catch (e: IOException) { null } ?: return null
        val since = Json.asDouble(obj["sinceMs"])?.toLong() ?: return null
        return HoldNote(since, Json.asInt(obj["passes"]) ?: 0, obj["why"] as? String ?: "",
            Json.asDouble(obj["supportAskedMs"])?.toLong())
    }

    /**
     * Notes a counted hold in `held.json` and reports whether support
     * should be asked now: the hold has lasted [afterMs] and [afterPasses]
     * passes, and support was not asked yet.
     */
    fun noteHold(
        folder: File,
        hold: Verdict.Hold,
        nowMs: Long,
        afterMs: Long = SUPPORT_AFTER_MS,
        afterPasses: Int = SUPPORT_AFTER_PASSES,
    ): Boolean {
        if (!hold.counts) return false
        val existing = readHold(folder)
        // sinceMs stays from the first hold, so the time span counts from when holding began, not
        // from the latest pass.
        val note = HoldNote(existing?.sinceMs ?: nowMs, (existing?.passes ?: 0) + 1, hold.why, existing?.supportAskedMs)
        // Example with defaults: passes 3 and 6 h since the first hold asks; passes 5 after 2 h
        // does not.
        val ask = note.supportAskedMs == null && note.passes >= afterPasses && nowMs - note.sinceMs >= afterMs
        return try {
            CallManifest.writeAtomically(folder, HELD, ManifestJson.pretty(mapOf(
                "sinceMs" to note.sinceMs, "passes" to note.passes, "why" to note.why,
                "supportAskedMs" to note.supportAskedMs,
            )))
            // Ask is reported only if the note was written, so a failed write never asks support
            // without a saved trace.
            ask
        } catch (e: Throwable) {
            false
        }
    }

    /** Marks that support was asked, so [noteHold] does not ask again. */
    fun supportQueued(folder: File, nowMs: Long) {
        // With no note there is nothing to mark, and nothing is written.
        val note = readHold(folder) ?: return
        CallManifest.writeAtomically(folder, HELD, ManifestJson.pretty(mapOf(
            "sinceMs" to note.sinceMs, "passes" to note.passes, "why" to note.why,
            "supportAskedMs" to nowMs,
        )))
    }

    /** Deletes the hold note. */
    fun clearHold(folder: File) {
        // The delete result is ignored; a missing note is already cleared.
        File(folder, HELD).delete()
    }

    /** The hold note's file name. */
    const val HELD = "held.json"

    /** How long a hold must last, and how many counted holds it must have,
     * before support is asked. */
    const val SUPPORT_AFTER_MS = 6 * 60 * 60 * 1000L
    const val SUPPORT_AFTER_PASSES = 3

}
