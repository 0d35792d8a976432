/*
 * Suspending wrapper that empties the given CallHistory through its clear call.
 */
package network.handsoff.phone.ui

import network.handsoff.phone.calls.CallHistory

internal suspend fun clearCallHistory(history: CallHistory) { history.clear() }
