package network.handsoff.phone

import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import network.handsoff.phone.record.CaptureContract
import network.handsoff.phone.record.ClockMapping
import network.handsoff.phone.record.Json
import network.handsoff.phone.record.RecordJournal

/**
 * A call's manifest: its tracks, the files they were written to, and the
 * consent intervals that apply to them.
 *
 * Two consent intervals, not two booleans: an interval says from when and
 * until when consent held.
 */
data class CallManifest(
  val callId: String,
  val personId: String,
  val name: String?,
  val peerId: String,
  val peerName: String,
  val language: String?,
  val startedAt: Instant,
  val endedAt: Instant,
  val consent: ConsentInterval,
  val peerConsent: ConsentInterval?,
  val tracks: List<TrackEntry>,
  val files: Map<String, FileFacts>,
  /** Null on a clean close. */
  val recovered: Recovered? = null,
  /** The call clock's zero, in epoch seconds. */
  val clockStartEpoch: Double? = null,
  val cutoffApi: Int? = null,
  /** How every file's t=0 is anchored. */
  val clock: ClockMapping? = null,
  /** Why the conversation ended. */
  val endReason: String? = null,
  val holdGaps: List<CallGap>? = null,
  /** When the caller answered, on the call clock. Null if they never did. */
  val answeredAt: Double? = null,
  /** The attempt's own call-clock open. */
  val conversationOpenedAt: Double? = null,
  val capture: CaptureContract? = null,
  val heldUnsent: Map<String, Any?>? = null,
  val intent: List<Map<String, Any?>>? = null,
) {
  /** Keys are written in a fixed order. */
  fun toJson(): String = ManifestJson.pretty(toTree())

  internal fun toTree(): Map<String, Any?> {
    // A linkedMapOf keeps insertion order, which is what fixes the key order in toJson.
    return linkedMapOf(
      "callId" to callId,
      "personId" to personId,
      "name" to name,
      "peerId" to peerId,
      "peerName" to peerName,
      "language" to language,
      "startedAt" to iso(startedAt),
      "endedAt" to iso(endedAt),
      "consent" to consentTree(consent),
      "peerConsent" to peerConsent?.let(::consentTree),
      "tracks" to tracks.map { e ->
        val t = linkedMapOf<String, Any?>(
          "file" to e.file,
          "personId" to e.personId,
          "stream" to e.stream,
          "sampleRate" to e.sampleRate,
          "startSeconds" to e.startSeconds,
          "endSeconds" to e.endSeconds,
          "covered" to e.covered,
          "framesWritten" to e.framesWritten,
          "droppedBuffers" to e.droppedBuffers,
          "size" to e.size,
          "sha256" to e.sha256,
        )
        // Omitted when absent.
        e.fileStartSeconds?.let { t["fileStartSeconds"] = it }
        // These optional keys are added after the fixed ones, so they always come at the end of
        // each track object.
        e.answeredAt?.let { t["answeredAt"] = it }
        e.rejectedMs?.let { t["rejectedMs"] = it }
        t
      },
      "files" to files.mapValues { (_, f) -> mapOf("size" to f.size, "sha256" to f.sha256) },
      "recovered" to recovered?.let {
        // Notes are written as null when the list is empty, and parse reads that back as an empty
        // list.
        mapOf(
          "at" to iso(it.at),
          "why" to it.why,
          "cutBytes" to it.cutBytes,
          "notes" to it.notes.takeIf(List<String>::isNotEmpty),
        )
      },
      "clockStartEpoch" to clockStartEpoch,
      "cutoffApi" to cutoffApi,
      "clock" to clock?.toTree(),
      "endReason" to endReason,
      "holdGaps" to holdGaps?.map { linkedMapOf("start" to it.start, "end" to it.end, "cause" to it.cause) },
      "answeredAt" to answeredAt,
      "conversationOpenedAt" to conversationOpenedAt,
      "capture" to capture?.toTree(),
      "heldUnsent" to heldUnsent,
      "intent" to intent,
    )
  }

  /**
   * agreedAt and revokedAt go through iso, so sub-second precision is lost on a round trip.
   */
  private fun consentTree(c: ConsentInterval): Map<String, Any?> = mapOf(
    "peerId" to c.peerId,
    "wordsVersion" to c.wordsVersion,
    "agreedAt" to c.agreedAt?.let(::iso),
    "agreedClock" to c.agreedClock,
    "agreedWallMs" to c.agreedWallMs,
    "revokedAt" to c.revokedAt?.let(::iso),
    "fromSeconds" to c.fromSeconds,
    "untilSeconds" to c.untilSeconds,
  )

  companion object {
    /** UTC, truncated to whole seconds. */
    fun iso(t: Instant): String = Instant.ofEpochSecond(t.epochSecond).toString()

    /**
     * Build from what the writers recorded, measuring each file as it IS.
     *
     * A track that wrote no frames, has no span, or whose file is missing is
     * left out and its file deleted.
     */
    fun build(
      folder: File,
      callId: String,
      personId: String,
      name: String?,
      peerId: String,
      peerName: String,
      language: String?,
      startedAt: Instant,
      endedAt: Instant,
      consent: ConsentInterval,
      peerConsent: ConsentInterval?,
      recorded: List<Recorded>,
      recovered: Recovered? = null,
      clockStartEpoch: Double? = null,
      cutoffApi: Int? = null,
      clock: ClockMapping? = null,
      endReason: String? = null,
      holdGaps: List<CallGap>? = null,
      answeredAt: Double? = null,
      conversationOpenedAt: Double? = null,
    ): CallManifest {
      val entries = mutableListOf<TrackEntry>()
      val files = linkedMapOf<String, FileFacts>()
      for (r in recorded) {
        val f = File(folder, r.file)
        // A track with frames but no start or end cannot be placed on the call clock, so it is
        // treated like an empty one.
        if (r.summary.framesWritten <= 0L || r.summary.startSeconds == null ||
          r.summary.endSeconds == null || !f.exists()) {
          // Dropped tracks also lose their file, so the folder never holds audio the manifest does
          // not list. Deleting a file that does not exist is harmless here.
          f.delete()
          continue
        }
        // Size and hash are taken from the file on disk now, not from the writer's counts, so a
        // file truncated during recovery is described as it really is.
        val facts = FileFacts(f.length(), sha256(f))
        files[r.file] = facts
        // The track starts at its first sound when one was heard.
        val fileStart = r.summary.firstSound ?: r.summary.startSeconds
        entries += TrackEntry(
          file = r.file,
          personId = r.personId,
          stream = r.stream,
          sampleRate = r.summary.sampleRate.toDouble(),
          startSeconds = fileStart!!,
          endSeconds = r.summary.endSeconds!!,
          // The file's own start, written only where the track starts later, at its first sound.
          fileStartSeconds = r.summary.startSeconds.takeIf { it != fileStart },
          covered = r.summary.covered,
          framesWritten = r.summary.framesWritten,
          droppedBuffers = r.summary.dropped,
          size = facts.size,
          sha256 = facts.sha256,
          rejectedMs = r.summary.rejectedMs.takeIf { it > 0 },
        )
      }
      return CallManifest(
        callId, personId, name, peerId, peerName, language, startedAt, endedAt,
        consent, peerConsent, entries, files, recovered,
        clockStartEpoch, cutoffApi, clock, endReason, holdGaps, answeredAt, conversationOpenedAt,
      )
    }

    /** Null when the text is not a readable manifest. */
    fun parse(json: String): CallManifest? {
      val m = Json.obj(json) ?: return null
      // Any malformed track makes the whole manifest unreadable; no partial track list is
      // returned. The return inside the lambda leaves parse itself, which works because map is
      // inline.
      val tracks = Json.asList(m["tracks"])?.map { e ->
        val t = Json.asObject(e) ?: return null
        TrackEntry(
          file = t["file"] as? String ?: return null,
          personId = t["personId"] as? String ?: return null,
          stream = t["stream"] as? String ?: return null,
          sampleRate = Json.asDouble(t["sampleRate"]) ?: return null,
          startSeconds = Json.asDouble(t["startSeconds"]) ?: return null,
          endSeconds = Json.asDouble(t["endSeconds"]) ?: return null,
          covered = Json.asList(t["covered"])?.map { seg ->
            Json.asList(seg)?.map { Json.asDouble(it) ?: return null } ?: return null
          } ?: return null,
          framesWritten = Json.asLong(t["framesWritten"]) ?: return null,
          droppedBuffers = Json.asInt(t["droppedBuffers"]) ?: return null,
          size = Json.asLong(t["size"]) ?: return null,
          sha256 = t["sha256"] as? String ?: return null,
          rejectedMs = Json.asLong(t["rejectedMs"]),
          fileStartSeconds = Json.asDouble(t["fileStartSeconds"]),
          answeredAt = Json.asDouble(t["answeredAt"]),
        )
      } ?: return null

      val files = linkedMapOf<String, FileFacts>()
      // A missing or non-object "files" is unreadable, but an empty object gives an empty map.
      for ((k, v) in Json.asObject(m["files"]) ?: return null) {
        val f = Json.asObject(v) ?: return null
        files[k] = FileFacts(Json.asLong(f["size"]) ?: return null, f["sha256"] as? String ?: return null)
      }

      // Only the timestamp is required. A missing "why" reads as an empty string, and a count that
      // is not a number reads as 0.
      val recovered = Json.asObject(m["recovered"])?.let { r ->
        Recovered(
          at = parseInstant(r["at"]) ?: return null,
          why = r["why"] as? String ?: "",
          cutBytes = (Json.asObject(r["cutBytes"]) ?: emptyMap()).mapValues { (_, v) -> Json.asLong(v) ?: 0L },
          notes = (Json.asList(r["notes"]) ?: emptyList()).mapNotNull { it as? String },
        )
      }

      return CallManifest(
        callId = m["callId"] as? String ?: return null,
        personId = m["personId"] as? String ?: return null,
        name = m["name"] as? String,
        peerId = m["peerId"] as? String ?: return null,
        peerName = m["peerName"] as? String ?: return null,
        language = m["language"] as? String,
        startedAt = parseInstant(m["startedAt"]) ?: return null,
        endedAt = parseInstant(m["endedAt"]) ?: return null,
        consent = parseInterval(m["consent"]) ?: return null,
        peerConsent = m["peerConsent"]?.let { parseInterval(it) ?: return null },
        tracks = tracks,
        files = files,
        recovered = recovered,
        clockStartEpoch = Json.asDouble(m["clockStartEpoch"]),
        cutoffApi = Json.asInt(m["cutoffApi"]),
        clock = ClockMapping.fromTree(m["clock"]),
        endReason = m["endReason"] as? String,
        holdGaps = m["holdGaps"]?.let { RecordJournal.gapsFromTree(it) },
        answeredAt = Json.asDouble(m["answeredAt"]),
        conversationOpenedAt = Json.asDouble(m["conversationOpenedAt"]),
        capture = if ("capture" in m) CaptureContract.parse(m["capture"]) else null,
        // A key present with a corrupt value is kept as a sentinel instead of
        // being read as absent.
        heldUnsent = if ("heldUnsent" in m) Json.asObject(m["heldUnsent"]) ?: mapOf("malformed" to true) else null,
        // Elements that are not objects are skipped.
        intent = Json.asList(m["intent"])?.mapNotNull { Json.asObject(it) },
      )
    }

    // Text that Instant.parse rejects reads as absent rather than throwing. Strings written by iso
    // always parse.
    private fun parseInstant(o: Any?): Instant? =
      (o as? String)?.let { runCatching { Instant.parse(it) }.getOrNull() }

    private fun parseInterval(o: Any?): ConsentInterval? {
      val c = Json.asObject(o) ?: return null
      // peerId, wordsVersion and fromSeconds are required. An untilSeconds of null means the
      // interval has no recorded end.
      return ConsentInterval(
        peerId = c["peerId"] as? String ?: return null,
        wordsVersion = Json.asInt(c["wordsVersion"]) ?: return null,
        agreedAt = parseInstant(c["agreedAt"]),
        revokedAt = parseInstant(c["revokedAt"]),
        fromSeconds = Json.asDouble(c["fromSeconds"]) ?: return null,
        untilSeconds = Json.asDouble(c["untilSeconds"]),
        // Both optional.
        agreedClock = c["agreedClock"] as? String,
        agreedWallMs = (c["agreedWallMs"] as? Number)?.toLong(),
      )
    }

    /** Streamed, so a long track is never held in memory whole. */
    fun sha256(file: File): String {
      val d = MessageDigest.getInstance("SHA-256")
      file.inputStream().use { input ->
        val buf = ByteArray(65_536)
        while (true) {
          // read may return fewer bytes than the buffer holds, so only n bytes are hashed.
          val n = input.read(buf)
          if (n < 0) break
          d.update(buf, 0, n)
        }
      }
      // Each byte becomes two lowercase hex digits, so the digest is always 64 characters; "%02x"
      // keeps leading zeros, so 0x0a gives "0a" and not "a".
      return d.digest().joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * Written whole, then moved into place, so a reader never sees a
     * half-written file under [name].
     *
     * [force] is called on the descriptor before the move; by default it
     * syncs it to disk.
     */
    fun writeAtomically(folder: File, name: String, text: String, force: (FileDescriptor) -> Unit = { it.sync() }) {
      val tmp = File(folder, "$name.tmp")
      tmp.outputStream().use { out ->
        out.write(text.toByteArray(Charsets.UTF_8))
        // Forcing runs inside the use block, while the descriptor is still open; after close there
        // would be no fd to sync.
        force(out.fd)
      }
      // The temp file sits in the same folder as the target, so the rename stays on one
      // filesystem. A failed move throws and leaves the ".tmp" file behind, and the old file under
      // [name] is left untouched.
      if (!tmp.renameTo(File(folder, name))) throw IOException("could not move $name into place")
    }

    /** One track that was written, as the recorder reports it. */
    class Recorded(
      val file: String,
      val personId: String,
      val stream: String,
      val summary: RecordingSummary,
    )
  }
}
