/*
 * Suspends on Hon.sendWaitingCutoffs until it returns; its exceptions reach the caller unchanged.
 */
package network.handsoff.phone.calls

suspend fun runSendWaitingCutoffs(): Unit = Hon.sendWaitingCutoffs()
