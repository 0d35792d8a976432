package network.handsoff.phone.calls

/**
 * The one remembered answer.
 *
 * Sticky, so the order of the mic coming into existence and the answer landing cannot matter:
 * an attached target hears the answer whether it attaches before or after it.
 */
class MicrophoneAnswer {
    /** Whether the call has been answered. Once set it never clears. */
    @Volatile
    var isAnswered = false
        /**
         * Only answer() can set it, so the answer can never be undone from outside.
         */
        private set

    /** Where the answer gets pushed. */
    @Volatile
    private var target: AnswerTarget? = null

    /** One way only. There is no hanging up an answer. */
    fun answer() {
        isAnswered = true
        // A target attached later still hears it, because attach checks isAnswered.
        target?.setAnswered(true)
    }

    /** Remembers the target and tells it at once if the answer already came. */
    fun attach(microphone: AnswerTarget) {
        // Stored before the flag is read, so an answer racing with attach reaches the target at
        // least once.
        target = microphone
        if (isAnswered) microphone.setAnswered(true)
    }
}
