package network.handsoff.phone.ui

import network.handsoff.phone.calls.CallRecord

/**
 * Opening the recent calls list from a missed-call notification.
 */
object RecentsNotice {

    /** Intent extra asking for the recent calls list to be opened. */
    const val EXTRA = "network.handsoff.phone.OPEN_RECENT_CALLS"

    /**
     * Whether a start carries a request to open the recents list: either
     * the local flag, or a push whose type is "missed".
     */
    fun requested(localFlag: Boolean, fcmType: String?): Boolean =
        localFlag || fcmType == "missed"

    /**
     * Whether, once the records have been re-read, the list should open.
     * An empty list means do not open.
     */
    fun openAfterRefresh(records: List<CallRecord>): Boolean = records.isNotEmpty()
}
