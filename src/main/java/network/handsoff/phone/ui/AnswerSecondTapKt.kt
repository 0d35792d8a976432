@file:JvmName("AnswerSecondTapKt")

package network.handsoff.phone.ui

/** A second answer tap inside this window is a double-tap, not two deliberate accepts. */
const val SECOND_TAP_MS = 1500L
