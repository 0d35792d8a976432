package network.handsoff.phone.calls

/**
 * A person as parsed from a JSON map: a required id, a display name, whether
 * this person owns the archive, and an optional calling handle.
 */
data class Person(
    val id: String,
    val name: String,
    /** Whether this person is the archive owner; false when not given. */
    val archiveOwner: Boolean = false,
    /** The person's calling handle; null when not given. */
    val callingHandle: String? = null,
) {
  companion object {
    /** Parses one person. A map with no id yields null; a missing or blank
     * name falls back to "Someone" instead of failing. */
    fun from(m: Map<String, Any?>): Person? {
      // An id is the only field that makes the map unusable when absent; an empty id string still
      // passes here.
      val id = str(m, "id") ?: return null
      val name = str(m, "name")?.takeIf { it.isNotBlank() } ?: "Someone"
      // The camelCase key wins when both spellings are present.
      val archive = bool(m, "archiveOwner") ?: bool(m, "archive_owner") ?: false
      return Person(id, name, archive, callingHandle = str(m, "callingHandle"))
    }
  }
}
