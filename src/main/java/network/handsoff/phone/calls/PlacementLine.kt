package network.handsoff.phone.calls

import java.util.concurrent.atomic.AtomicInteger

/** The monotonic count of placements started on a line. */
class PlacementLine {
  /**
   * Only ever incremented, so a changed count means a newer placement has started.
   */
  private val n = AtomicInteger(0)
  fun started() {
    n.incrementAndGet()
  }
  val count: Int get() = n.get()
}
