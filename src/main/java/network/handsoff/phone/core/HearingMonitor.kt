package network.handsoff.phone.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** `start, start+step, …` up through `end`, inclusive. */
fun strideThrough(start: Double, end: Double, step: Double): List<Double> =
    generateSequence(0) { it + 1 }
        .map { it * step + start }
        .takeWhile { it <= end }
        .toList()

/**
 * Rounds half away from zero.
 */
fun roundedAway(x: Double): Double {
    // Mirroring negatives makes -2.5 round to -3 rather than the -2 that floor(x + 0.5) would
    // give.
    if (x < 0) return -roundedAway(-x)
    val f = kotlin.math.floor(x)
    return if (x - f >= 0.5) f + 1 else f
}

fun roundedAway(x: Float): Float {
    if (x < 0f) return -roundedAway(-x)
    val f = kotlin.math.floor(x)
    return if (x - f >= 0.5f) f + 1f else f
}

/**
 * The q-quantile of [a] by nearest rank (index rounded half away from zero,
 * clamped to the list), or null for an empty list.
 */
fun percentile(a: List<Float>, q: Double): Float? {
    if (a.isEmpty()) return null
    val s = a.sorted()
    val i = s.size - 1
    // For 5 values and q = 0.9, i*q = 3.6 rounds to index 4; the clamp keeps q outside 0..1 inside
    // the list.
    val idx = min(s.size - 1, max(0, roundedAway(i * q).toInt()))
    return s[idx]
}

/**
 * The upper median of [a], or null for an empty list.
 */
fun median(a: List<Double>): Double? {
    if (a.isEmpty()) return null
    val s = a.sorted()
    return s[s.size / 2]
}

/** Average-ranks with tie handling (tied values all get their mean rank). */
private fun spearmanRanks(x: List<Float>): DoubleArray {
    val order = x.indices.sortedWith(compareBy { x[it] })
    val r = DoubleArray(x.size)
    var i = 0
    while (i < order.size) {
        var j = i
        // Ranks are zero-based; a run of ties spanning sorted positions 2..4 gives each member
        // rank 3.0.
        while (j + 1 < order.size && x[order[j + 1]] == x[order[i]]) j++
        val avg = (i + j) / 2.0
        for (k in i..j) r[order[k]] = avg
        i = j + 1
    }
    return r
}

/**
 * Spearman rank correlation; 0 if either series has no variance.
 */
fun spearman(a: List<Float>, b: List<Float>): Double {
    val ra = spearmanRanks(a)
    val rb = spearmanRanks(b)
    // An empty series gives n = 0 and NaN means, but the zero variances still return 0.
    val n = ra.size.toDouble()
    val meanA = ra.sum() / n
    val meanB = rb.sum() / n
    var cov = 0.0
    var va = 0.0
    var vb = 0.0
    for (k in ra.indices) {
        cov += (ra[k] - meanA) * (rb[k] - meanB)
        va += (ra[k] - meanA) * (ra[k] - meanA)
        vb += (rb[k] - meanB) * (rb[k] - meanB)
    }
    // Constant input, including a single sample, has zero rank variance and reads as no
    // correlation instead of dividing by zero.
    return if (va > 0 && vb > 0) cov / sqrt(va * vb) else 0.0
}
