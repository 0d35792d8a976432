package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.time.Instant
import network.handsoff.phone.CallManifest
import network.handsoff.phone.ManifestJson
import network.handsoff.phone.MiniJson

/**
 * One call's trace file and its upload.
 *
 * After a successful send, `trace-uploaded.json` records the upload. The trace
 * itself is deleted then, unless the call has audio whose receipt is still
 * missing; [afterAudio] removes it later.
 */
object TraceUpload {

  const val FILE = "trace.jsonl"
  const val OWNER = "trace-owner.json"
  const val RECEIPT = "trace-uploaded.json"

  /** The person named in the folder's owner file, or null when it is missing, unreadable or empty. */
  fun owner(folder: File): String? =
    try {
      MiniJson.stringField(File(folder, OWNER).readText(), "personId")?.takeIf { s -> s.isNotEmpty() }
    } catch (e: IOException) {
      null
    }

  /**
   * Call directories under [calls] holding a trace that is not empty, not yet
   * uploaded and not still open. Names starting with a dot are skipped.
   */
  fun waiting(calls: File, isOpen: (String) -> Boolean = OpenTraces::contains): List<File> =
    dirs(calls).filter { File(it, FILE).length() > 0L }
      .filter { !File(it, RECEIPT).exists() }
      .filter { !isOpen(it.name) }

  private fun dirs(calls: File): List<File> =
    (calls.listFiles { f -> f.isDirectory && !f.name.startsWith(".") } ?: emptyArray())
      .sortedBy { it.name }

  /**
   * Upload one call's trace.
   *
   * @param personId this phone's person; a record attributed to someone else is
   *   held, never sent.
   * @param destination the endpoint this upload was decided for, checked by
   *   [CaptureUploadGate] before sending.
   * @throws UploadError.Held when the record's attribution does not fit [personId].
   * @throws UploadError.Refused when no person is known to send under.
   */
  @Throws(UploadError.Held::class, UploadError.Refused::class)
  fun upload(folder: File, sender: Uploader, personId: String?, destination: String? = null) {
    // A committed manifest takes precedence; the journal is read only when no manifest exists, so
    // at most one of the two is non-null.
    val committed = UploadFolder.readManifest(folder)
    val journal = if (committed == null) RecordJournal.read(folder) else null
    // Records the hold on the folder and stops the upload.
    fun refuse(reason: String): Nothing {
      UploadVisibility.note(folder, reason); throw UploadError.Held(reason)
    }
    // Without a manifest or journal, the owner file is the only attribution.
    val claimed =
      if (committed == null && journal == null) owner(folder) else null
    // Both checks must pass: the manifest or journal attribution, and, when neither exists, the
    // owner file compared against a known non-empty person.
    if (!UploadAttribution.accepts(committed, journal, personId) ||
      (claimed != null && !personId.isNullOrEmpty() && claimed != personId)) refuse(
      "identity-mismatch"
    )
    // A record whose person was left empty is sent only when the server confirms
    // this person and the peer as the call's two parties.
    if ((committed?.personId ?: journal?.personId) == "" && !personId.isNullOrEmpty()) {
      val cid = committed?.callId ?: journal?.callId
      val peer = committed?.peerId ?: journal?.peerId
      fun knownMembership(): Boolean =
        try {
          // Any IOException while asking the server counts as unconfirmed, so a network failure
          // holds the record instead of sending it.
          val record = sender.transport.pieces(cid!!)
          record != null && record.matches(cid, personId, peer!!)
        } catch (e: IOException) {
          false
        }
      if (cid == null || peer == null || !knownMembership()) {
        refuse("call-membership-unconfirmed")
      }
    }
    // The phone's own person is preferred; the manifest's person is used only when the phone's is
    // null or empty.
    val who = listOf(personId, committed?.personId).firstOrNull { !it.isNullOrEmpty() }
      ?: throw UploadError.Refused(0, "this phone's person is not known yet")
    val file = File(folder, FILE)
    // The gate runs after attribution, so a held record never reaches the destination check.
    val guarded = sender.captureGuarded(CaptureUploadGate.check(folder, sender, personId, destination))
    guarded.send(file, folder.name, who)

    // The receipt is written only after send returns; a send that throws leaves the trace waiting
    // for another attempt.
    CallManifest.writeAtomically(
      folder, RECEIPT,
      ManifestJson.pretty(
        mapOf(
          "uploadedAt" to Instant.ofEpochSecond(System.currentTimeMillis() / 1000).toString()
        )
      )
    )
    // A call with audio keeps its trace until the audio's receipt exists.
    val withAudio = committed?.files?.get("them-as-heard.mp4") != null
    // With audio, the trace is deleted here only if the audio receipt already exists; otherwise
    // afterAudio deletes it later.
    if (!withAudio || (UploadFolder.readReceipt(folder) != null)) file.delete()
  }

  /** Called once the audio has been uploaded: deletes the trace if it was already uploaded. */
  fun afterAudio(folder: File) {
    // Without the trace receipt the trace stays, so audio finishing first never removes an unsent
    // trace.
    if (File(folder, RECEIPT).exists()) File(folder, FILE).delete()
  }
}
