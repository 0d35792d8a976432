package network.handsoff.phone.ui

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The slot tables — which colour each slot wears. Colours are only computed here,
 * at display time, from a slot number.
 */
object FaceColours {
    private const val DARK = 0.10
    private const val LIGHT = 0.15

    /** One pick along the rim: its centre [hue] and luminance-ladder [step]. */
    data class Candidate(val hue: Int, val step: Int)

    /**
     * Hues within 14 degrees of 38 or 156 are skipped; each remaining hue gives two candidates,
     * one per luminance step.
     */
    val candidates: List<Candidate> = (0 until 360 step 3)
        .filter { hue -> listOf(38, 156).all { skin ->
            minOf((hue - skin).mod(360), (skin - hue).mod(360)) >= 14
        } }
        .flatMap { hue -> listOf(Candidate(hue, 0), Candidate(hue, 1)) }

    /**
     * Any integer, including negative or stale slots, maps onto a real candidate, so colours never
     * throws on range.
     */
    private fun wrap(slot: Int): Int = slot.mod(candidates.size)

    /** OKLCh to linear sRGB. */
    private fun linear(l: Double, c: Double, h: Double): List<Double> {
        val radians = h * Math.PI / 180.0
        val a = c * Math.cos(radians)
        val b = c * Math.sin(radians)
        val l_ = Math.pow(l + 0.3963377774 * a + 0.2158037573 * b, 3.0)
        val m_ = Math.pow(l - 0.1055613458 * a - 0.0638541728 * b, 3.0)
        val s_ = Math.pow(l - 0.0894841775 * a - 1.291485548 * b, 3.0)
        return listOf(
            4.0767416621 * l_ - 3.3077115913 * m_ + 0.2309699292 * s_,
            -1.2684380046 * l_ + 2.6097574011 * m_ - 0.3413193965 * s_,
            -0.0041960863 * l_ - 0.7034186147 * m_ + 1.707614701 * s_,
        )
    }

    /** Lowers chroma until the colour fits inside the sRGB gamut. */
    private fun fitted(lightness: Double, chroma: Double, hue: Double): List<Double> {
        var c = chroma
        var linear = linear(lightness, c, hue)
        while (true) {
            // The small tolerance accepts rounding noise at the gamut edge; reaching zero chroma
            // stops the loop even if still out of gamut.
            if (linear.all { it >= -1.0e-6 && it <= 1.0 + 1.0e-6 } || c <= 0.0) {
                return linear
            }
            // Chroma falls in 0.002 steps, so LIGHT at 0.15 needs at most 75 retries.
            c = maxOf(0.0, c - 0.002)
            linear = linear(lightness, c, hue)
        }
    }

    private fun rgb(lightness: Double, chroma: Double, hue: Double): Int {
        val gamma = fitted(lightness, chroma, hue).map { ch ->
            val clamped = ch.coerceIn(0.0, 1.0)
            // Standard sRGB transfer: linear below 0.0031308, power curve above.
            val g = if (clamped <= 0.0031308) clamped * 12.92 else 1.055 * Math.pow(clamped, 1.0 / 2.4) - 0.055
            (g * 255).roundToInt()
        }
        return ((gamma[0] shl 16) or (gamma[1] shl 8) or gamma[2])
    }

    /**
     * Returns the pale outer colour first, then the darker inner one; step 1 darkens both by 0.07.
     */
    fun colours(slot: Int): Pair<Int, Int> {
        val candidate = candidates[wrap(slot)]
        return rgb(0.87 - candidate.step * 0.07, DARK, candidate.hue.toDouble()) to
            rgb(0.69 - candidate.step * 0.07, LIGHT, candidate.hue.toDouble())
    }

    /** Perceptual OKLab of a slot's inner colour. */
    private fun lab(slot: Int): List<Double> {
        val candidate = candidates[wrap(slot)]
        // Distances use the gamut-fitted, clamped inner colour, matching what is actually drawn.
        val rgb = fitted(0.69 - candidate.step * 0.07, LIGHT, candidate.hue.toDouble())
            .map { it.coerceIn(0.0, 1.0) }
        val l = rgb[0] * 0.4122214708 + rgb[1] * 0.5363325363 + rgb[2] * 0.0514459929
        val m = rgb[0] * 0.2119034982 + rgb[1] * 0.6806995451 + rgb[2] * 0.1073969566
        val s = rgb[0] * 0.0883024619 + rgb[1] * 0.2817188376 + rgb[2] * 0.6299787005
        val l_ = Math.cbrt(l)
        val m_ = Math.cbrt(m)
        val s_ = Math.cbrt(s)
        return listOf(
            0.2104542553 * l_ + 0.7936177850 * m_ - 0.0040720468 * s_,
            1.9779984951 * l_ - 2.4285922050 * m_ + 0.4505937099 * s_,
            0.0259040371 * l_ + 0.7827717662 * m_ - 0.8086757660 * s_,
        )
    }

    /** OKLab of every slot, computed once on first use. */
    private val labs: List<List<Double>> by lazy { candidates.indices.map { lab(it) } }

    /** How alike two slots look; larger is easier to tell apart. */
    private fun distance(x: Int, y: Int): Double {
        val a = labs[x]
        val b = labs[y]
        return Math.sqrt(a.indices.sumOf { i -> (a[i] - b[i]) * (a[i] - b[i]) })
    }

    /** How safe a free slot is: its smallest distance from any slot already taken. */
    private fun score(option: Int, used: Map<String, Int>): Double {
        // The first pick has no neighbours to measure against, so a fixed preference decides it.
        if (used.isEmpty()) {
            // With nobody placed yet, prefer hues near 20 and the first step.
            return 360.0 - abs(candidates[option].hue - 20) - candidates[option].step
        }
        // Maximising this minimum keeps each new face as far as possible from its nearest existing
        // colour.
        return used.values.minOf { taken -> distance(option, taken) }
    }

    /**
     * Assigns colour slots to [ids]. Entries of [keeping] with a valid slot are kept
     * as they are; every other id in [ids] then takes the free slot farthest from all
     * slots already taken, or any slot once none are free. Ties settle toward the
     * lower slot.
     */
    fun allocate(ids: List<String>, keeping: Map<String, Int> = emptyMap()): Map<String, Int> {
        // Out-of-range remembered slots are discarded here, so those ids are reassigned rather
        // than wrapped.
        val used = keeping
            .filterValues { it in candidates.indices }
            .toMutableMap()
        // Kept ids are never moved; duplicate ids in the list get one slot, because the first
        // assignment puts them in used.
        for (id in ids.filter { it !in used }) {
            // When every slot is taken, reuse is allowed and the least crowded slot wins.
            val free = candidates.indices.filter { it !in used.values }.ifEmpty { candidates.indices.toList() }
            var best = free.first()
            var bestScore = score(best, used)
            for (option in free.drop(1)) {
                val s = score(option, used)
                // Strict comparison keeps the earlier, lower slot on a tie.
                if (s > bestScore) {
                    best = option
                    bestScore = s
                }
            }
            used[id] = best
        }
        return used
    }
}
