package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import network.handsoff.phone.CallManifest
import network.handsoff.phone.ManifestJson

/** The far Stop kept in a call folder as [FILE]. */
object FarStops {

    const val FILE = "far-stop.json"

    class Unreadable(message: String) : IOException(message)

    /** The kept cutoff, or null when none is kept; [Unreadable] when it cannot be read or parsed. */
    @Throws(Unreadable::class)
    fun kept(folder: File): CutoffView? {
        val file = File(folder, FILE)
        if (!file.exists()) return null
        val text = try { file.readText() } catch (e: IOException) { throw Unreadable("$FILE: ${e.message}") }
        /**
         * A file that exists but cannot be parsed throws instead of returning null, so callers
         * never mistake it for no Stop kept.
         */
        return CutoffView.fromTree(Json.obj(text)) ?: throw Unreadable("$FILE says no Stop it can read")
    }

    fun keep(folder: File, c: CutoffView) {
        // The write is atomic, so a reader never sees a half-written cutoff.
        CallManifest.writeAtomically(folder, FILE, ManifestJson.pretty(c.toTree()))
    }

    /**
     * The stricter of two cutoffs: the one with the earlier local end, and one whose end cannot be placed
     * over one whose end can. Either one when the other is null, and [a] when both are equal.
     */
    fun stricter(a: CutoffView?, b: CutoffView?, clock: ClockMapping?): CutoffView? {
        if (a == null) return b
        // Equal cutoffs return a, so the result is stable when both sides match.
        if (b == null || a == b) return a
        // an end that cannot be placed is the strictest
        val endA = FarCutoff.localEnd(a, clock) ?: return a
        val endB = FarCutoff.localEnd(b, clock) ?: return b
        return if (endB < endA) b else a
    }
}
