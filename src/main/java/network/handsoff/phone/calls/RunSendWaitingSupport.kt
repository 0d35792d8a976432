/*
 * Suspends on Hon.sendWaitingSupport until it returns; its exceptions reach the caller unchanged.
 */
package network.handsoff.phone.calls

suspend fun runSendWaitingSupport(): Unit = Hon.sendWaitingSupport()
