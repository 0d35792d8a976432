/*
 * Wraps the given Person companion's from as a map-to-nullable-Person function.
 */
package network.handsoff.phone.calls

private class SwitchboardClientPeopleAnswer(private val receiver: Person.Companion) :
    (Map<String, Any>) -> Person? {
      override fun invoke(map: Map<String, Any>) = receiver.from(map)
  }
