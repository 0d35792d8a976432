/*
 * Lets UI coroutines trigger UnsentCalls.announce through one suspending entry point.
 */
package network.handsoff.phone.ui

import kotlinx.coroutines.CoroutineScope
import network.handsoff.phone.record.UnsentCalls

internal suspend fun CoroutineScope.announceUnsentCalls() = UnsentCalls.announce()
