package network.handsoff.phone.record

/** A queue of uniquely named, delayed work items. */
interface UniqueWork {
  /**
   * Replacing by name keeps at most one pending item per name.
   */
  fun replace(name: String, delaySeconds: Long, attempt: Int, slot: Int, armed: Boolean)
  fun cancel(name: String)
  fun note(line: String)
}
