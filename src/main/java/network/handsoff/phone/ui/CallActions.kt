/*
 * Bundles eight call-screen callbacks, each defaulting to a no-op, so callers set only those
 * needed.
 */
package network.handsoff.phone.ui

class CallActions(
    val answer: () -> Unit = {},
    val decline: () -> Unit = {},
    val end: () -> Unit = {},
    val mute: () -> Unit = {},
    val speaker: () -> Unit = {},
    val done: () -> Unit = {},
    val home: () -> Unit = {},
    val resume: () -> Unit = {},
)
