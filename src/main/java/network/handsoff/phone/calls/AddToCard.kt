package network.handsoff.phone.calls

import android.app.Activity

/**
 * Reads the result of the phone's own "add contact" screen.
 *
 * Only the save result counts as saved; every other result code is treated as cancelled.
 */
object AddToCard {
    /** The only result code treated as "saved". */
    const val RESULT_SAVED: Int = Activity.RESULT_OK

    /** Maps the screen's result code to what happened. */
    fun outcome(resultCode: Int): AddToCardOutcome =
        if (resultCode == RESULT_SAVED) AddToCardOutcome.SAVED else AddToCardOutcome.CANCELLED
}
