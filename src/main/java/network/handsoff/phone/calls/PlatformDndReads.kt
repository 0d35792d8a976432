/*
 * Adapts NotificationManager to DndReads by reading the interruption filter and policy afresh on
 * each call, with call and repeat-caller permissions decoded from the policy's priority category
 * bits.
 */
package network.handsoff.phone.calls

import android.app.NotificationManager

/**
 * Reads the platform's Do Not Disturb state from NotificationManager.
 */
class PlatformDndReads(
    private val nm: NotificationManager,
    private val ringChannel: String,
) : DndReads {
  override fun interruptionFilter(): Int = nm.currentInterruptionFilter

  override fun policy(): DndPolicy {
    val p = nm.notificationPolicy
    return DndPolicy(
        callsAllowed = p.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_CALLS != 0,
        callSenders = p.priorityCallSenders,
        repeatCallers =
            p.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS != 0,
    )
  }

  /**
   * A channel that does not exist counts as not bypassing Do Not Disturb.
   */
  override fun channelBypasses(): Boolean =
      nm.getNotificationChannel(ringChannel)?.canBypassDnd() ?: false
}
