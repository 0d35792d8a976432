/*
 * Runs the service's handle for a call within its telecom control scope.
 */
package network.handsoff.phone

import androidx.core.telecom.CallControlScope

suspend fun RingService.runCallHandle(scope: CallControlScope, call: RingService.ActiveCall) = handle(scope, call)
