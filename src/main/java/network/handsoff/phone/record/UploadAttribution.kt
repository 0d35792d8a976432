package network.handsoff.phone.record

import network.handsoff.phone.CallManifest
import network.handsoff.phone.TrackEntry

/**
 * Whether a call's record may be uploaded under this phone's person: the
 * record's owner, peer and "me" tracks must not name someone else.
 */
object UploadAttribution {
  const val MISMATCH = "identity-mismatch"
  const val UNAVAILABLE = "identity-unavailable"
  const val UNCONFIRMED = "call-membership-unconfirmed"

  /**
   * True when [personId] is unknown or empty, or when:
   *
   *  * owner    : is empty or equals [personId];
   *  * peer     : is not [personId];
   *  * meTracks : each non-empty entry equals [personId].
   */
  fun accepts(
    owner: String?, peer: String?, meTracks: List<String>,
    personId: String?,
  ): Boolean {
    // An unknown or empty person accepts everything, so attribution only restricts once a person
    // is known.
    val p = personId?.takeIf { it.isNotEmpty() } ?: return true
    if (!owner.isNullOrEmpty() && owner != p) return false
    // A record naming this person as the peer belongs to the other side of the call.
    if (peer == p) return false
    // Empty track entries are tolerated; only a different non-empty person rejects.
    return meTracks.none { it.isNotEmpty() && it != p }
  }

  /** The same check with owner and peer taken from the manifest, else the
   *  journal, and the people of the manifest's "me" tracks. */
  fun accepts(m: CallManifest?, j: RecordJournal?, personId: String?): Boolean =
    accepts(
      m?.personId ?: j?.personId,
      m?.peerId ?: j?.peerId,
      m?.tracks?.filter { it.stream == "me" }?.map { it.personId } ?: emptyList(),
      personId,
    )

  /** The server's list of parties for one call id. */
  data class CallPieces(val callId: String, val parties: List<Party>) {
    data class Party(val personId: String, val you: Boolean)

    /** True for this call id with exactly two parties: [owner] once as
     *  "you", and [peer] once as the other party. */
    fun matches(callId: String, owner: String, peer: String): Boolean =
      this.callId == callId && parties.size == 2 &&
        parties.count { it.you && it.personId == owner } == 1 &&
        parties.count { !it.you && it.personId == peer } == 1

    companion object {
      /** Parses the body; null when any field is missing or has the wrong type. */
      fun parse(body: String): CallPieces? {
        val j = Json.obj(body) ?: return null
        val parties = (j["parties"] as? List<*>)?.map {
          // A single malformed party rejects the whole body through a non-local return from parse.
          val p = it as? Map<*, *> ?: return null
          Party(p["personId"] as? String ?: return null, p["you"] as? Boolean ?: return null)
        } ?: return null
        return CallPieces(j["callId"] as? String ?: return null, parties)
      }
    }
  }
}
