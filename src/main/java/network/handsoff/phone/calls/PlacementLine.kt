package network.handsoff.phone.calls

import java.util.concurrent.atomic.AtomicInteger

/** The monotonic count of placements started on a line. */
class PlacementLine {
  /**
   * Only ever incremented, so a changed count means a newer placement has started.
   */
  private val placements = AtomicInteger(0)
  fun started() {
    placements.incrementAndGet()
  }
  val count: Int get() = placements.get()
}
