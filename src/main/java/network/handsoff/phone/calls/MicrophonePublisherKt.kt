/*
 * Attribute keys and values that MicrophonePublisher writes to announce its audio promise and hold
 * state.
 */
@file:JvmName("MicrophonePublisherKt")

package network.handsoff.phone.calls

const val AUDIO_PROMISE_ATTRIBUTE = "hon.audio"
const val AUDIO_PROMISE_VALUE = "always-published"
const val HOLD_ATTRIBUTE = "hon.hold"
const val HOLD_EPOCH_ATTRIBUTE = "hon.holdEpoch"
const val HOLD_CAPS_ATTRIBUTE = "hon.caps"
const val HOLD_CAPS_VALUE = "holdEcho"
