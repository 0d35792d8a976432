package network.handsoff.phone

import java.io.File
import java.io.RandomAccessFile

/**
 * What the boxes of an MP4 say about its decodability.
 *
 * A fragmented MP4 (moof/mdat pairs after the moov) is only as good as its LAST COMPLETE
 * fragment: `completeEnd`, the byte offset where the final intact moof+mdat pair ends.
 * Everything past `completeEnd` is a dangling fragment.
 */
object Mp4Scan {

    /**
     * @param timescale  media timescale in ticks/second (mdhd)
     * @param moovComplete  the init segment is intact — a decodable stream needs it, so the scan stops caring about anything else when it isn't
     * @param fragments  complete moof+mdat pairs from the start of the file
     * @param samples  trun sample count summed over those fragments
     * @param durationUnits  trun + tfhd default durations summed, in timescale ticks
     * @param completeEnd  file offset where the last complete moof+mdat fragment (or the moov) ends; 0 when moov isn't intact
     * @param fileLength  whatever was scanned (a file size, or a buffer's length)
     */
    class Result(
        val timescale: Int,
        val moovComplete: Boolean,
        val fragments: Int,
        val samples: Long,
        val durationUnits: Long,
        val completeEnd: Long,
        val fileLength: Long,
    ) {
        /**
         * Zero when timescale is unknown, so a file with no intact moov never divides by zero;
         * 90000 ticks at timescale 90000 gives 1.0.
         */
        val durationSeconds: Double get() = if (timescale > 0) durationUnits.toDouble() / timescale else 0.0

        /** Bytes of dangling fragment — written after `completeEnd`. */
        val danglingBytes: Long get() = fileLength - completeEnd
    }

    /** Scan a file on disk. */
    fun scan(file: File): Result = RandomAccessFile(file, "r").use { scan(it) }

    /** Scan a byte buffer. */
    fun scan(bytes: ByteArray): Result = scanWith(bytes.size.toLong()) { off, len ->
        bytes.copyOfRange(off.toInt(), (off + len).coerceAtMost(bytes.size.toLong()).toInt())
    }

    /**
     * The reader returns at most len bytes and fewer near the end, so a 16-byte head read of the
     * last 8 bytes yields 8, which is how a largesize box with no room is caught.
     */
    private fun scan(raf: RandomAccessFile): Result =
        scanWith(raf.length()) { off, len ->
            raf.seek(off)
            ByteArray(len.toLong().coerceAtMost(raf.length() - off).toInt()).also { raf.readFully(it) }
        }

    /**
     * Walks top-level boxes only; every stop (largesize without room, size 0, too small, past the
     * end) ends the scan, and completeEnd keeps the last fragment that was whole.
     */
    private fun scanWith(length: Long, read: (off: Long, len: Int) -> ByteArray): Result {
        var pos = 0L
        var moovComplete = false
        var timescale = 0

        var fragments = 0
        var samples = 0L
        var durationUnits = 0L
        var pendingMoof: ByteArray? = null
        var pendingMoofEnd = 0L
        var completeEnd = 0L

        // Eight bytes is the smallest box header, so a shorter tail is left as dangling bytes.
        while (pos + 8 <= length) {
            val head = read(pos, 16)
            var boxSize = u32(head, 0)
            val type = String(head, 4, 4, Charsets.ISO_8859_1)
            var headSize = 8
            val boxStart = pos
            if (boxSize == 1L) { // 64-bit largesize
                if (head.size < 16) break // not enough bytes left for a largesize box
                boxSize = u64(head, 8)
                headSize = 16
            } else if (boxSize == 0L) {
                // Box runs to EOF: settles nothing about completeness.
                break
            }
            if (boxSize < headSize) break // corrupt
            // Checked before pos moves, so a truncated box is never counted and never advances
            // completeEnd.
            if (boxSize > length - boxStart) break // box claims bytes the stream doesn't have
            pos = boxStart + boxSize

            when (type) {
                "moov" -> {
                    // The body length is cast to Int, so a moov must fit in one array.
                    val body = read(boxStart + headSize, (boxSize - headSize).toInt())
                    timescale = mediaTimescale(body)
                    // A moov without a nonzero mdhd timescale counts as not intact, and breaking
                    // here reports completeEnd as 0.
                    moovComplete = timescale > 0
                    if (!moovComplete) break
                    completeEnd = pos
                }
                "moof" -> {
                    // A second moof before any mdat replaces the first, so only the moof directly
                    // ahead of an mdat forms a fragment.
                    pendingMoof = read(boxStart + headSize, (boxSize - headSize).toInt())
                    pendingMoofEnd = pos
                }
                "mdat" -> {
                    // A fragment is (moof)(mdat): the mdat must directly follow the moof.
                    val moof = pendingMoof
                    // The mdat must start exactly where the pending moof ended; moof, free, mdat
                    // is not counted as a fragment.
                    if (moof != null && boxStart == pendingMoofEnd) {
                        val (n, d) = fragmentTotals(moof)
                        samples += n
                        durationUnits += d
                        fragments++
                        completeEnd = pos
                    }
                    // Cleared even when unmatched, so one moof can never pair with a later mdat.
                    pendingMoof = null
                }
                else -> if (!moovComplete) completeEnd = pos // ftyp sits before moov: never the cut
            }
        }
        // completeEnd is forced to 0 without an intact moov, even if ftyp moved it forward.
        return Result(timescale, moovComplete, fragments, samples, durationUnits, if (moovComplete) completeEnd else 0L, length)
    }

    /** mdhd.timescale out of moov → trak (first one) → mdia. */
    private fun mediaTimescale(moov: ByteArray): Int =
        walkMediaTimescale(moov, 0, moov.size, setOf("trak", "mdia"))

    private fun walkMediaTimescale(bs: ByteArray, from: Int, end: Int, descend: Set<String>): Int {
        var p = from
        while (p + 8 <= end) {
            val size = u32(bs, p).toInt()
            if (size < 8 || size > end - p) return 0
            val type = String(bs, p + 4, 4, Charsets.ISO_8859_1)
            when {
                type == "mdhd" && size > 8 -> {
                    // full box: version(1)+flags(3), then creation, modification, timescale
                    val version = bs[p + 8].toInt()
                    // Version 1 stores 64-bit creation and modification times, so timescale sits
                    // at 8+4+16 = 28 bytes into the box; version 0 puts it at 20.
                    val tsOff = p + 8 + 4 + (if (version == 1) 16 else 8)
                    if (tsOff + 4 <= p + size) {
                        val ts = u32(bs, tsOff).toInt()
                        if (ts != 0) return ts
                    }
                }
                type in descend -> {
                    // Recursion enters only trak and mdia, and the first nonzero timescale found
                    // wins, which is the first track's.
                    val found = walkMediaTimescale(bs, p + 8, p + size, descend)
                    if (found != 0) return found
                }
            }
            p += size
        }
        return 0
    }

    /** One moof: samples from every traf/trun, durations from trun entries or tfhd defaults. */
    private fun fragmentTotals(moof: ByteArray): Pair<Long, Long> {
        var samples = 0L
        var duration = 0L
        var p = 0
        while (p + 8 <= moof.size) {
            val size = u32(moof, p).toInt()
            if (size < 8 || size > moof.size - p) break
            if (String(moof, p + 4, 4, Charsets.ISO_8859_1) == "traf") {
                var defaultDuration = 0L
                var q = p + 8
                while (q + 8 <= p + size) {
                    val s = u32(moof, q).toInt()
                    if (s < 8 || s > p + size - q) break
                    val boxEnd = q + s
                    when (String(moof, q + 4, 4, Charsets.ISO_8859_1)) {
                        "tfhd" -> if (s >= 12) {
                            val flags = u32(moof, q + 8).toInt() // version(1)+flags(3)
                            var o = q + 8 + 4 + 4 // + track_ID
                            if (flags and 0x1 != 0) o += 8 // base_data_offset
                            if (flags and 0x2 != 0) o += 4 // sample_description_index
                            // default_sample_duration follows the optional fields in flag order,
                            // so o is advanced past each present one first.
                            if (flags and 0x8 != 0 && o + 4 <= boxEnd) defaultDuration = u32(moof, o)
                        }
                        "trun" -> if (s >= 16) {
                            val flags = u32(moof, q + 8).toInt()
                            val count = u32(moof, q + 12)
                            var o = q + 16
                            if (flags and 0x1 != 0) o += 4 // data_offset
                            if (flags and 0x4 != 0) o += 4 // first_sample_flags
                            val hasDuration = flags and 0x100 != 0
                            val entry = (if (hasDuration) 4 else 0) +
                                (if (flags and 0x200 != 0) 4 else 0) + // size
                                (if (flags and 0x400 != 0) 4 else 0) + // flags
                                (if (flags and 0x800 != 0) 4 else 0)  // cts
                            if (hasDuration) {
                                // Only entries that really fit in the box are read; a count of
                                // 1000 with room for 10 sums 10 durations while samples still adds
                                // 1000.
                                val available = if (o <= boxEnd) ((boxEnd - o) / entry).toLong() else 0L
                                val present = count.coerceAtMost(available).toInt()
                                for (i in 0 until present) {
                                    duration += u32(moof, o)
                                    o += entry
                                }
                            } else {
                                // Without per-entry durations each sample takes the traf's tfhd
                                // default, which is 0 if tfhd came later or had no duration.
                                duration += count * defaultDuration
                            }
                            samples += count
                        }
                    }
                    q += s
                }
            }
            p += size
        }
        return samples to duration
    }

    private fun u32(b: ByteArray, at: Int): Long = // unsigned, big-endian (ISO-BMFF)
        ((b[at].toLong() and 0xff) shl 24) or
            ((b[at + 1].toLong() and 0xff) shl 16) or
            ((b[at + 2].toLong() and 0xff) shl 8) or
            (b[at + 3].toLong() and 0xff)

    /**
     * The high word is shifted as a Long; a size with the top bit set comes out negative.
     */
    private fun u64(b: ByteArray, at: Int): Long = (u32(b, at) shl 32) or u32(b, at + 4)
}
