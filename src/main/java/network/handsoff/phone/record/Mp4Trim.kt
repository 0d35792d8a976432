package network.handsoff.phone.record

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import kotlin.text.Charsets
import network.handsoff.phone.Mp4Scan
import network.handsoff.phone.RecordingSummary

/**
 * Cut a finished fragmented recording down to the frames before a
 * cutoff second, and report what coverage survived so the summary
 * can follow the file.
 *
 * A cut is written to a `.trim-` file beside the recording, checked
 * by scanning it, and only then moved over the recording; a cut
 * that does not check out leaves the recording as it was.
 */
object Mp4Trim {

    /** An op that could not complete, carrying why in plain words. */
    class Failure(message: String) : Exception(message)

    /** The `.trim-` files in [folder], left behind by cuts that did not finish. */
    fun leftovers(folder: File): List<File> =
        (folder.listFiles { f -> f.isFile && f.name.startsWith(TRIMMING_PREFIX) } ?: emptyArray()).toList()

    /**
     * Delete the `.trim-` files in [folder]; true when none remain.
     *
     * Synchronized with [trim], so a cut in progress does not lose
     * its part under it.
     */
    @Synchronized
    fun cleanLeftovers(folder: File): Boolean {
        // Listed again after deleting, because a delete can fail quietly and only the second
        // listing shows what remains.
        val found = leftovers(folder)
        found.forEach { it.delete() }
        return leftovers(folder).isEmpty()
    }

    /**
     * Clip the covered ranges to [until]. A range starting at or
     * after it is dropped, one straddling it is clipped, and one
     * that is not a pair is dropped.
     */
    fun clip(covered: List<List<Double>>, until: Double): List<List<Double>> =
        covered.mapNotNull { r ->
            if (r.size == 2 && r[0] < until) listOf(r[0], minOf(r[1], until))
            else null
        }

    /** The seconds a clipped list covers, by summing. */
    fun seconds(covered: List<List<Double>>): Double =
        covered.sumOf { (it[1] - it[0]).coerceAtLeast(0.0) }

    /**
     * Cut [file] down to the frames before [until] seconds with
     * [cutter], verify the cut from its own header, and return the
     * summary with its coverage clipped to what was kept. Throws
     * [Failure] when the file does not read or no cut checks out;
     * nothing is ever cut in place.
     */
    @Synchronized
    fun trim(
        file: File,
        summary: RecordingSummary,
        until: Double,
        cutter: Cutter = FRAMES,
    ): RecordingSummary {
        // The coverage that stays once everything past the cutoff goes.
        val wallClipped = clip(summary.covered, until)
        // With no file there is nothing to cut, so the coverage is clipped and the frame count is
        // set to zero.
        if (!file.exists()) {
            return summary.with(covered = wallClipped, frames = 0L)
        }
        // Without an end second there is nothing to compare with the cutoff, so the summary comes
        // back unchanged.
        val endSeconds = summary.endSeconds ?: return summary
        // A file that does not scan is refused rather than cut.
        val scan = try {
            Mp4Scan.scan(file)
        } catch (e: Exception) {
            throw Failure("the file would not read: ${e.message}")
        }
        if (!scan.moovComplete || scan.timescale <= 0) {
            throw Failure("the file would not read: no whole header")
        }
        // Both the summary's end and the scanned duration must be within the cutoff to skip the
        // cut; either one past it means a cut.
        val scannedSeconds = scan.durationSeconds
        // Idempotence: already within the cutoff, leave it.
        if (endSeconds <= until && scannedSeconds <= until) return summary
        // The start of the first covered range. A cut at or before it would keep nothing that
        // counts.
        val floor = summary.covered.firstOrNull()?.get(0) ?: 0.0
        // The part sits beside the recording so the later rename stays on the same filesystem.
        val trimmed = File(file.parentFile, "$TRIMMING_PREFIX${file.name}")
        try {
            // Up to four attempts, each one stepping the cut back by
            // 1024 units of the file's timescale.
            var cut = until
            repeat(4) {
                // This returns from the lambda, so it only skips the current attempt. Once the
                // condition holds, every remaining attempt skips too.
                if (cut <= floor || wallClipped.isEmpty()) return@repeat
                // Seconds are turned into timescale units, rounding down. At 48000 units per
                // second, a cut at 2.5 s gives 120000.
                val cutUnits = kotlin.math.floor(scan.timescale * cut).toLong()
                // Clears any part left by a previous attempt, so the cutter starts on an empty
                // file.
                trimmed.delete()
                val emitted = try {
                    cutter.cut(file, trimmed, cutUnits)
                } catch (e: Failure) {
                    throw e
                } catch (e: Exception) {
                    throw Failure("the cut failed: ${e.message}")
                }
                // No whole frame below the cut: nothing stays covered,
                // and the file is left as it is.
                if (emitted == 0L) return summary.with(covered = emptyList(), frames = 0L)
                // Verify from the bytes, not from what was asked.
                val check = Mp4Scan.scan(trimmed)
                // The check is against the requested cutoff, not the stepped-back cut, so each
                // step only tightens the limit.
                if (check.danglingBytes != 0L ||
                    check.durationUnits > kotlin.math.floor(scan.timescale * until).toLong()
                ) {
                    // At 48000 units per second, each step moves the cut back by about 0.0213 s.
                    cut -= 1024.0 / scan.timescale
                    return@repeat
                }
                val durationSeconds = check.durationSeconds
                // What the cut kept ends before the first covered second.
                if (durationSeconds <= floor) return summary.with(covered = emptyList(), frames = 0L)
                // The recording is only replaced after the check has passed.
                replace(trimmed, file)
                // Coverage is clipped to whichever ends first: the cut asked for, or the duration
                // actually written.
                val keptRanges = clip(summary.covered, minOf(cut, durationSeconds))
                // The frame count is derived from the covered seconds. For example, 2.0 s at 48000
                // gives 96000.
                return summary.with(covered = keptRanges,
                    frames = Math.round(seconds(keptRanges) * scan.timescale))
            }
            // The attempts ran out with a cut still to make.
            if (cut > floor && wallClipped.isNotEmpty()) throw Failure("the cut would not check out")
            // Reached when there was no cut left to make (the cut fell to the floor or nothing
            // stayed covered), so nothing stays covered.
            return summary.with(covered = emptyList(), frames = 0L)
        } finally { trimmed.delete() }
    }

    /**
     * Copies every other field unchanged, so only the coverage and the frame count differ.
     */
    private fun RecordingSummary.with(
        covered: List<List<Double>>,
        frames: Long,
    ): RecordingSummary = RecordingSummary(
        framesWritten = frames,
        dropped = dropped,
        refused = refused,
        failed = failed,
        sampleRate = sampleRate,
        covered = covered,
        rateChanges = rateChanges,
        authorized = authorized,
        rejectedMs = rejectedMs,
    )

    /** Move the checked cut [part] over [file]. */
    private fun replace(part: File, file: File) {
        // A rename can fail when the target exists. The target is deleted and the rename is tried
        // once more; if that also fails, Failure is thrown and the caller keeps none of the track.
        if (!part.renameTo(file)) {
            file.delete()
            if (!part.renameTo(file)) throw Failure("could not move the cut file into place")
        }
    }

    /** Runs a destructive cut; swappable so tests skip the real one. */
    fun interface Cutter {
        /** Cut [src] to its samples below [limitUnits] into [dst]; returns the samples kept. */
        @Throws(IOException::class, Failure::class)
        fun cut(src: File, dst: File, limitUnits: Long): Long
    }

    /**
     * The real cutter, and the default for trim.
     */
    val FRAMES: Cutter = Cutter { src, dst, limitUnits -> cutFrames(src, dst, limitUnits) }

    /**
     * Copy [src] into [dst] up to the frames that end at or before
     * [limitUnits]: the boxes up to and including the `moov` are
     * copied, then every whole fragment that fits, and the fragment
     * the limit falls in is cut down to its frames that fit. The
     * fragments are walked from their own `moof` headers. Returns
     * the samples kept; zero means there is no whole frame below the
     * limit, which is the caller's case to handle and not an error.
     */
    @Throws(IOException::class, Failure::class)
    internal fun cutFrames(src: File, dst: File, limitUnits: Long): Long {
        var samples = 0L
        RandomAccessFile(src, "r").use { input ->
            val size = input.length()
            FileOutputStream(dst).use { out ->
                var offset = 0L
                // Set once the moov has been copied. After that, only moof and mdat boxes are
                // accepted.
                var prefixDone = false
                // The most recent moof, held until its mdat arrives.
                var pending: ByteArray? = null
                // Timescale units kept so far, summed across fragments and compared with the
                // limit.
                var kept = 0L
                while (offset + 8 <= size) {
                    val head = ByteArray(16)
                    input.seek(offset)
                    // Near the end of the file fewer than 16 bytes are read, and the rest of head
                    // stays zero.
                    input.read(head, 0, minOf(16, (size - offset).toInt()))
                    var boxSize = u32(head, 0)
                    val type = String(head, 4, 4, Charsets.ISO_8859_1)
                    // A size of 1 means a 64-bit size in the next 8 bytes, with a 16-byte header.
                    val headerSize = if (boxSize == 1L) {
                        boxSize = (u32(head, 8) shl 32) or u32(head, 12)
                        16
                    } else if (boxSize == 0L) break else 8
                    // A truncated or undersized box ends the copy, so everything written so far is
                    // whole boxes.
                    if (boxSize < headerSize || offset + boxSize > size) break
                    // The whole box is held in memory and must fit an Int.
                    val box = ByteArray(boxSize.toInt())
                    input.seek(offset)
                    input.readFully(box)
                    offset += boxSize
                    when (type) {
                        "moof" -> pending = box
                        "mdat" -> {
                            val fragment = pending ?: break // an mdat with no moof before it ends the copy
                            pending = null
                            val parsed = parseFragment(fragment, box)
                            var keep = 0
                            var at = kept
                            // Samples are kept in order while their end stays at or before the
                            // limit.
                            while (keep < parsed.durations.size && at + parsed.durations[keep] <= limitUnits) {
                                at += parsed.durations[keep]
                                keep++
                            }
                            kept = at
                            if (keep == parsed.durations.size) {
                                out.write(fragment)
                                out.write(box)
                                samples += keep
                            } else {
                                if (keep > 0) {
                                    val cutFragment = rewrite(parsed, keep)
                                    out.write(cutFragment.first)
                                    out.write(cutFragment.second)
                                    samples += keep
                                }
                                // Nothing after a partly kept fragment is copied.
                                break
                            }
                        }
                        else -> {
                            // Any box up to the moov is copied; after it only fragments follow.
                            if (prefixDone && type != "moov") break
                            if (type == "moov") prefixDone = true
                            out.write(box)
                        }
                    }
                }
            }
        }
        return samples
    }

    /** The parts of a `moof`+`mdat` pair the cut needs. */
    private class Fragment(
        val moof: ByteArray,
        val mdat: ByteArray,
        val durations: LongArray,
        val sizes: IntArray,
    )

    /**
     * Read one fragment's sample durations and sizes off its boxes,
     * and check that it has exactly one trun and that its sample
     * sizes are positive and add up to the mdat's payload.
     */
    private fun parseFragment(moof: ByteArray, mdat: ByteArray): Fragment {
        var defaultDuration = 0L
        var defaultSize = 0
        var truns = 0
        var durations = LongArray(0)
        var sizes = IntArray(0)
        /**
         * The callback gets the box start. Children begin after its 8-byte header.
         */
        forEachChild(moof, 8, moof.size) { type, body, size ->
            if (type != "traf") return@forEachChild
            forEachChild(moof, body + 8, body + size) { inner, innerBody, _ ->
                when (inner) {
                    "tfhd" -> {
                        // The first 4 bytes after the header hold the version and the 24-bit
                        // flags, then the 4-byte track id, so optional fields start at offset 16.
                        val tf = u32(moof, innerBody + 8).toInt()
                        var at = 16
                        // Fields are skipped in their fixed order: base data offset (8 bytes),
                        // then sample description index (4 bytes).
                        if (tf and 0x000001 != 0) at += 8
                        if (tf and 0x000002 != 0) at += 4
                        if (tf and 0x000008 != 0) { defaultDuration = u32(moof, innerBody + at); at += 4 }
                        if (tf and 0x000010 != 0) defaultSize = u32(moof, innerBody + at).toInt()
                    }
                    "trun" -> {
                        truns++
                        val flags = u32(moof, innerBody + 8).toInt()
                        // Entries follow the optional data offset and first-sample flags, each 4
                        // bytes.
                        val count = u32(moof, innerBody + 12).toInt()
                        var entriesAt = innerBody + 16
                        if (flags and 0x000001 != 0) entriesAt += 4
                        if (flags and 0x000004 != 0) entriesAt += 4
                        // The mask drops the version byte.
                        val entry = trunEntryBytes(flags and 0xFFFFFF)
                        durations = LongArray(count) { i ->
                            if (flags and 0x000100 != 0) {
                                u32(moof, i * entry + entriesAt)
                            } else {
                                defaultDuration
                            }
                        }
                        // In each entry the size comes after the duration, when a duration is
                        // present.
                        val sizeOffset = if (flags and 0x000100 != 0) 4 else 0
                        sizes = IntArray(count) { i ->
                            if ((flags and 0x000200) != 0) {
                                u32(moof, i * entry + entriesAt + sizeOffset).toInt()
                            } else {
                                defaultSize
                            }
                        }
                    }
                }
            }
        }
        if (truns != 1) throw Failure("a fragment with $truns trun boxes: not one this cut reads")
        /**
         * The mdat is assumed to have an 8-byte header, so its payload is its size minus 8.
         */
        if (sizes.any { it <= 0 } || sizes.sumOf { it.toLong() } != mdat.size.toLong() - 8) {
            throw Failure("the frames' sizes do not add up to the fragment")
        }
        return Fragment(moof, mdat, durations, sizes)
    }

    /**
     * Rebuild a fragment keeping its first [keep] samples: the
     * trun's entry table is cut short, and the moof, traf and trun
     * sizes, the sample count and the data offset are patched to
     * match. The new mdat carries the kept samples' bytes.
     */
    private fun rewrite(f: Fragment, keep: Int): Pair<ByteArray, ByteArray> {
        val moof = f.moof
        // Each pair holds the box start and its whole size. Both are filled in by the walk below.
        var trun = -1 to 0     // box offset, whole-box size
        var traf = -1 to 0
        forEachChild(moof, 8, moof.size) { type, body, size ->
            if (type == "traf") {
                traf = body to size
                forEachChild(moof, body + 8, body + size) { inner, innerBody, innerSize ->
                    if (inner == "trun") trun = innerBody to innerSize
                }
            }
        }
        val flags = u32(moof, trun.first + 8).toInt()
        val total = u32(moof, trun.first + 8 + 4).toInt()
        val entry = trunEntryBytes(flags and 0xFFFFFF)
        // Header 8 bytes, then version/flags, then the sample count, then the optional fields.
        val entriesAt = trun.first + 12 + 4 + (if (flags and 0x000001 != 0) 4 else 0) +
            (if (flags and 0x000004 != 0) 4 else 0)
        val dropped = total - keep
        val movedPayload = f.sizes.take(keep).sum()
        // Copy the moof with the trun's entry table cut after the
        // kept entries, then patch the sizes and counts below.
        val out = ByteArrayOutputStream()
        out.write(moof, 0, trun.first)
        // The new trun is shorter by the dropped entries.
        val trunOut = ByteBuffer.allocate(trun.second - dropped * entry)
        // Copies the trun's header and the first keep entries only.
        trunOut.put(moof, trun.first, entriesAt + entry * keep - trun.first)
        out.write(trunOut.array())
        // Whatever followed the trun in the moof is copied unchanged.
        out.write(moof, trun.first + trun.second, moof.size - (trun.first + trun.second))
        val fragBytes = out.toByteArray()
        fun putU32(at: Int, value: Int) {
            fragBytes[at] = (value ushr 24).toByte(); fragBytes[at + 1] = (value ushr 16).toByte()
            fragBytes[at + 2] = (value ushr 8).toByte(); fragBytes[at + 3] = value.toByte()
        }
        // Every enclosing size shrinks by the same removed bytes. For example, 10 dropped entries
        // of 8 bytes each remove 80 bytes.
        putU32(0, moof.size - dropped * entry)                       // moof size
        putU32(traf.first, traf.second - dropped * entry)            // traf size
        putU32(trun.first, trun.second - dropped * entry)            // trun size
        putU32(trun.first + 12, keep)                                // sample count
        if (flags and 0x000001 != 0) {
            // The data offset counts from the moof start. A shorter moof moves the mdat payload
            // closer, so the offset drops by the removed bytes.
            putU32(trun.first + 16, u32(moof, trun.first + 16).toInt() - dropped * entry)
        }
        // Always written with a 32-bit size header.
        val mdat = ByteBuffer.allocate(8 + movedPayload)
        mdat.putInt(mdat.capacity()); mdat.put("mdat".toByteArray(Charsets.ISO_8859_1))
        mdat.put(f.mdat, 8, movedPayload)
        return fragBytes to mdat.array()
    }

    /** Bytes one trun entry takes, given its `tr_flags`. */
    private fun trunEntryBytes(flags: Int): Int {
        // Each of duration, size, flags and composition offset adds 4 bytes when its flag is set.
        var n = 0
        if (flags and 0x000100 != 0) n += 4
        if (flags and 0x000200 != 0) n += 4
        if (flags and 0x000400 != 0) n += 4
        if (flags and 0x000800 != 0) n += 4
        return n
    }

    /** Walk boxes laid end to end, reporting type, box start and size. */
    private fun forEachChild(
        b: ByteArray,
        from: Int,
        to: Int,
        body: (type: String, boxAt: Int, size: Int) -> Unit,
    ) {
        var at = from
        while (at + 8 <= to) {
            val size = u32(b, at).toInt()
            // A malformed child stops the walk rather than reading past the range.
            if (size < 8 || at + size > to) return
            body(String(b, at + 4, 4, Charsets.ISO_8859_1), at, size)
            at += size
        }
    }

    /** Name prefix of the part a cut is written to before it replaces the recording. */
    private const val TRIMMING_PREFIX = ".trim-"

    /**
     * Reads a big-endian unsigned 32-bit value.
     */
    private fun u32(b: ByteArray, off: Int): Long =
        ((b[off].toLong() and 0xFF) shl 24) or ((b[off + 1].toLong() and 0xFF) shl 16) or
            ((b[off + 2].toLong() and 0xFF) shl 8) or (b[off + 3].toLong() and 0xFF)
}
