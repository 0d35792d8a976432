package network.handsoff.phone.ui

import network.handsoff.phone.calls.AutoReport
import network.handsoff.phone.calls.ClaimResult
import network.handsoff.phone.calls.DeviceSignIn
import network.handsoff.phone.calls.InviteCode
import network.handsoff.phone.calls.PairResult
import network.handsoff.phone.calls.PairingFlow
import network.handsoff.phone.core.Failure
import network.handsoff.phone.core.Line
import network.handsoff.phone.core.Words

/**
 * Performs one pairing or sign-in request for [code] and turns the answer into
 * a [PairOutcome].
 *
 * [generation] is compared against [currentGeneration]: once they differ, the
 * request has been taken over and its answer is stale.
 */
suspend fun submitPairing(
    code: String,
    name: String,
    signedIn: Boolean,
    flow: PairingFlow,
    generation: Long,
    currentGeneration: () -> Long,
): PairOutcome {
    // Passed into the flow so it can check, after waiting, whether a newer request has taken over.
    val stillMine = { currentGeneration() == generation }

    if (DeviceSignIn.isSignIn(code)) {
        // Every sign-in failure starts from this ask, and each branch swaps in its own failure.
        val errand = PairingAsk("sign-in", null, Failure.SignInNotFound)
        return when (flow.signInByCode(code, stillMine)) {
            ClaimResult.OK -> PairOutcome.SignedIn
            ClaimResult.STALE -> PairOutcome.Stale
            ClaimResult.CODE_NOT_FOUND -> PairOutcome.Failed(
                Words.failure(Failure.SignInNotFound),
                errand,
            )
            // Keeps the ask's failure in step with the words shown, so a report names NotReached.
            ClaimResult.NOT_REACHED -> PairOutcome.Failed(
                Words.failure(Failure.NotReached),
                errand.copy(failure = Failure.NotReached),
            )
            // These carry their own words, so the ask is left without a failure.
            ClaimResult.REFUSED -> PairOutcome.Failed(
                Line(
                    "Couldn't sign in",
                    "HON refused this sign-in. Try again or ask for a new code.",
                ),
                errand.copy(failure = null),
            )
            ClaimResult.ALREADY_SIGNED_IN -> PairOutcome.Failed(
                Line(
                    "This phone is already signed in",
                    "A sign-in code cannot replace the person on this phone.",
                ),
                errand.copy(failure = null),
            )
        }
    }

    // The typed name only goes into the ask on a first pairing.
    val typedName = name.trim().takeIf { !signedIn && it.isNotEmpty() }
    // The ask defaults to InviteNotFound so the early return below reports that failure.
    val errand = PairingAsk(
        kind = "pairing",
        name = typedName,
        failure = Failure.InviteNotFound,
    )

    // A code InviteCode cannot turn into a token fails here without any request being sent.
    val token = InviteCode.forRequest(code)
        ?: return PairOutcome.Failed(Words.failure(Failure.InviteNotFound), errand)

    // The raw typed name is sent, even when the ask leaves it out because the phone is signed in.
    return when (val r = flow.pairByCode(token, name, stillMine)) {
        is PairResult.Ok -> PairOutcome.SignedIn
        is PairResult.Stale -> PairOutcome.Stale
        is PairResult.Failed -> PairOutcome.Failed(
            line = Words.failure(r.failure),
            ask = errand.copy(failure = r.failure),
        )
    }
}

/**
 * What to put in a report about this failure, or null when its line has no fix.
 */
fun PairOutcome.Failed.report(): PairingReport? {
    // Only failures whose line offers a fix produce a report.
    line.fix ?: return null
    return PairingReport(
        AutoReport.outsideKey(ask.kind, null, line.text),
        ask.kind,
        ask.name,
        ask.failure?.raw,
    )
}

/**
 * Starts a new request as [attempt], clearing any earlier failure.
 */
fun PairingState.restarted(attempt: Long = 0L): PairingState = copy(
    working = true,
    failure = null,
    asked = null,
    attempt = attempt,
)

/**
 * Settles a request whose answer is now known. An answer to an earlier
 * [attempt] leaves the state as it is.
 */
fun PairingState.settled(
    request: PairRequest,
    outcome: PairOutcome,
): PairingState {
    // An answer to an older attempt must not overwrite the state of the newer one.
    if (attempt != request.attempt) return this
    return when (outcome) {
        is PairOutcome.Failed -> failed(outcome.line, outcome.ask)
        // Success resets the form to its defaults, dropping the code, name and failure.
        PairOutcome.SignedIn -> PairingState()
        // A stale answer was taken over, so its outcome belongs to the newer request.
        PairOutcome.Stale -> this
    }
}

/**
 * Edits to the form are ignored while a request is out.
 */
fun PairingState.withCode(text: String, requestOut: Boolean): PairingState =
    if (requestOut) this else copy(code = text)

/**
 * Like withCode, name edits are ignored while a request is out.
 */
fun PairingState.withName(text: String, requestOut: Boolean): PairingState =
    if (requestOut) this else copy(name = text)

/**
 * Ends the request so the form can be used again, showing the line and keeping the ask for a
 * report.
 */
fun PairingState.failed(line: Line, ask: PairingAsk): PairingState =
    copy(working = false, failure = line, asked = ask)

/**
 * Brings the form in line with whether this phone is signed in and whether a
 * request is out.
 */
fun PairingState.viewWith(signedIn: Boolean, requestOut: Boolean): PairingState =
    copy(askName = !signedIn, working = requestOut)
