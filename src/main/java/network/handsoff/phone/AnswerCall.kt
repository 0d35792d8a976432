/*
 * Accepts the session's answer boundary, records the mic type, then queues Answer.
 */
package network.handsoff.phone

fun RingService.answerCall(call: RingService.ActiveCall) {
    call.session?.acceptAnswerBoundary("telecom-callback")
    micTypeBeforeAnswer(call)
    call.actions.trySend(RingService.CallAction.Answer)
}
