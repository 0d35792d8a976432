package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import network.handsoff.phone.seams.DeviceCredentials

/**
 * The switchboard's upload doors over HTTP: pieces and the completion marker go up
 * with PUT under `calls/{id}/uploads/{personId}/`, and the archive, piece and
 * membership records are read with GET beside them.
 */
internal class HttpUploadTransport(
    private val credentials: DeviceCredentials,
    private val http: HttpClient = UrlConnectionHttp,
    /** Whether capture is agreed for (account, peer, owner); see [RecordRuntime.captureAgreement]. */
    private val agreement: (String, String, String) -> Boolean = { _, _, _ -> false },
) : UploadTransport {

    /** Read once per request, so the url and the authorization come from the same credentials. */
    private fun wire(): Pair<Wire, String> {
        val wire = Wire.of(credentials)
        // An unpaired phone fails as an IOException, like a network error, and is retried later.
        return wire to (wire.authorization ?: throw IOException("this phone is not paired yet"))
    }

    private fun path(callId: String, personId: String, file: String) =
        "calls/${enc(callId)}/uploads/${enc(personId)}/${enc(file)}"

    private fun headers(auth: String, contentRange: String?, sha256: String?): Map<String, String> =
        linkedMapOf("Authorization" to auth, "Content-Type" to "application/octet-stream").apply {
            contentRange?.let { put("Content-Range", it) }
            sha256?.let { put("X-HON-Sha256", it) }
        }

    override fun put(
        callId: String, personId: String, file: String,
        contentRange: String?, sha256: String?, body: ByteArray,
    ): UploadReply {
        val (wire, auth) = wire()
        val r = http.request("PUT", "${wire.root}/${path(callId, personId, file)}", headers(auth, contentRange, sha256), body, TIMEOUT_MS)
        return UploadReply.of(r.status, r.text)
    }

    /** Streams the piece from [file] instead of reading it into memory first. */
    override fun putPiece(
        callId: String, personId: String,
        file: File, from: Long, until: Long, size: Long, sha256: String,
    ): UploadReply {
        val (wire, auth) = wire()
        val headers = headers(auth, PiecePlan.contentRange(from, until, size), sha256)
        val r = http.requestFile("PUT", "${wire.root}/${path(callId, personId, file.name)}", headers, file, from, until, TIMEOUT_MS)
        return UploadReply.of(r.status, r.text)
    }

    override fun archived(callId: String, personId: String): ArchiveReply {
        val r = get(path(callId, personId, "archived"))
        val o = if (r.status in 200..299) Json.obj(r.text) else null
        return ArchiveReply(r.status, o?.get("archived") as? Boolean, o?.get("at") as? String, o?.get("gone") as? Boolean)
    }

    /** Null unless the switchboard answered 2xx with a readable list. */
    override fun pieces(callId: String): UploadAttribution.CallPieces? {
        val r = get("calls/${enc(callId)}/pieces")
        return if (r.status in 200..299) UploadAttribution.CallPieces.parse(r.text) else null
    }

    /** The account and authorization uploads would go out under now. */
    override fun captureIdentity(): Any? = credentials.snapshot().let { it.personId to it.authorization }

    override fun captureMembership(callId: String, account: String): Int =
        get("calls/${enc(callId)}/membership?account=${enc(account)}").status

    /** A lease that stays current while the agreement holds and the account is still this phone's. */
    override fun captureAgreement(account: String, peer: String, owner: String): CaptureUploadGate.Lease? {
        if (!agreement(account, peer, owner)) return null
        return CaptureUploadGate.Lease({ credentials.personId() == account && agreement(account, peer, owner) })
    }

    private fun get(path: String): HttpResult {
        val (wire, auth) = wire()
        return http.request("GET", "${wire.root}/$path", mapOf("Authorization" to auth), null, 10_000)
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private companion object {
        const val TIMEOUT_MS = 60_000
    }
}
