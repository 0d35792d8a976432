package network.handsoff.phone.calls

/**
 * Holds the id of the last troubled call for the Home card. The id stays until an `active`
 * has passed while the card could be seen and the user then leaves it; a stored id that was
 * already seen is dropped on load.
 */
class TroubleCard(
 private val read: () -> Pair<String, Boolean>,
 private val userCanSee: () -> Boolean = { true },
 private val write: (id: String?, seen: Boolean) -> Unit,
) {
 private val saved = read()
 // A stored id already marked seen is dropped, not shown again.
 var callId: String? = if (saved.second) null else saved.first
  private set
 private var seen = false

 init {
  // Writes the cleared state back so the seen id is not read on the next load.
  if (saved.second) save()
 }

 fun ended(id: String, troubled: Boolean) {
  // A clean call clears any earlier trouble rather than keeping the old id.
  callId = if (troubled) id else null
  seen = false
  save()
 }

 fun active() {
  // Marking needs a stored id and a visible card; otherwise left() keeps the id.
  if (callId != null && userCanSee()) {
   seen = true
   save()
  }
 }

 /** Clears the trouble once it has been seen. */
 fun left() {
  if (seen) {
   callId = null
   seen = false
   save()
  }
 }

 private fun save() = write(callId, seen)
}
