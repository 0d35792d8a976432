package network.handsoff.phone.ui

import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.SummariesRow
import network.handsoff.phone.core.Line

/** Everything the home screen draws, read once per composition. */
internal data class HomeState(
    val name: String,
    val people: List<Person>,
    val loaded: Boolean,
    val ring: RingCard,
    val ringFailureLine: Line,
    val lastCall: LastCall?,
    /** The agreement notice, when one is up. */
    val agreement: String?,
    val agreementRequired: Boolean,
    val faceSlots: Map<String, Int>,
    val unfinished: List<OnboardingStep>,
    val outside: OutsideCard?,
    val summaries: SummariesRow?,
    val unsent: Int,
    /** The outcome of the last call action, shown under the ring line. */
    val callNotice: String? = null,
)

/** The last-call card: its head line, its recording line, and whether it may go once read. */
data class LastCall(
    val text: String,
    val recordingLine: String?,
    val dismissable: Boolean,
)
