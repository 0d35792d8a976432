/*
 * Converts a person decision between its map form and this class: from checks the fields and
 * throws on a bad map, and tree writes the fields back in a fixed key order. An agreed decision
 * must carry one of the agreed versions, while none and stopped accept any version or none.
 */
package network.handsoff.phone.calls

/**
 * A person decision as parsed from a JSON map, with [tree] turning it back
 * into an ordered map.
 */
data class PersonDecision(
    val universal: String,
    val version: Int?,
    val ownerIds: Set<String>,
    val excluded: Set<String>,
    /** Non-negative revision of this decision. */
    val revision: Long,
    val at: String?,
    val migrationOpen: Boolean,
    val recordingDevice: String? = null,
    val recordingDeviceTap: Map<String, Any?>? = null,
    val recordingOnThisDevice: Boolean? = null,
    /** The archive owner, when one is given with both id and name. */
    val archive: Person? = null,
) {
  /**
   * Id sets are sorted so equal decisions give the same lists whatever the set order. The archive
   * key is added last, only when an archive exists, and keeps just its id and name.
   */
  fun tree(): Map<String, Any?> = linkedMapOf(
      "universal" to universal,
      "version" to version,
      "ownerIds" to ownerIds.sorted(),
      "excluded" to excluded.sorted(),
      "revision" to revision,
      "at" to at,
      "migrationOpen" to migrationOpen,
      "recordingDevice" to recordingDevice,
      "recordingDeviceTap" to recordingDeviceTap,
      "recordingOnThisDevice" to recordingOnThisDevice,
  ).also { tree ->
    archive?.let { tree["archive"] = linkedMapOf<String, Any?>("id" to it.id, "name" to it.name) }
  }

  companion object {
    val AGREED_VERSIONS = setOf(5, 6, 7, 8)
    val CALLING_VERSIONS = setOf(7, 8)

    fun from(m: Map<String, Any?>): PersonDecision {
      val universal = str(m, "universal")
      val revision = long(m, "revision")
      val version = long(m, "version")?.toInt()
      // For example, agreed with version 6 passes, agreed with version 4 or no version throws, and
      // none or stopped pass with any version, provided revision is present and zero or more.
      require(
          universal in setOf("none", "agreed", "stopped") &&
              revision != null &&
              revision >= 0 &&
              (universal != "agreed" || version in AGREED_VERSIONS),
      ) { "invalid person decision" }
      return PersonDecision(
          universal = universal!!,
          version = version,
          ownerIds = fromIds(m, "ownerIds"),
          excluded = fromIds(m, "excluded"),
          revision = revision!!,
          at = str(m, "at"),
          migrationOpen = bool(m, "migrationOpen") ?: error("missing migrationOpen"),
          recordingDevice = str(m, "recordingDevice"),
          recordingDeviceTap = map(m, "recordingDeviceTap"),
          recordingOnThisDevice = bool(m, "recordingOnThisDevice"),
          archive = archiveFrom(m["archive"]),
      )
    }

    /**
     * A missing or non-list field throws, any element that is not a non-blank string fails the
     * require, and repeated ids collapse into one entry.
     */
    private fun fromIds(m: Map<String, Any?>, field: String): Set<String> =
        (m[field] as? List<*> ?: error("missing $field"))
            .onEach { require(it is String && it.isNotBlank()) }
            .filterIsInstance<String>()
            .toSet()

    /**
     * Returns null instead of throwing when the value is not a map or its id or name is missing or
     * blank, so a bad archive never rejects the whole decision.
     */
    fun archiveFrom(value: Any?): Person? {
      val person = value as? Map<*, *> ?: return null
      val id = (person["id"] as? String)?.takeIf { it.isNotBlank() } ?: return null
      val name = (person["name"] as? String)?.takeIf { it.isNotBlank() } ?: return null
      return Person(id, name, archiveOwner = true)
    }

  }
}
