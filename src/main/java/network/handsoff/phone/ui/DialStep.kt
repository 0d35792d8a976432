package network.handsoff.phone.ui

/**
 * dialStep checks these in declaration order: consent, then microphone.
 */
enum class DialStep {
    /** No accepted version yet: ask for consent first. */
    ASK_CONSENT,
    /** Microphone not granted: ask for it, place nothing. */
    ASK_MICROPHONE,
    /** Both gates pass: place the call. */
    DIAL,
}
