package network.handsoff.phone.record

import java.io.IOException
import java.net.URLEncoder
import network.handsoff.phone.ManifestJson
import network.handsoff.phone.seams.DeviceCredentials

/**
 * The switchboard as this phone reaches it: delivers this person's Stops
 * and reads the consent record that carries the other person's Stops.
 */
class SwitchboardLine(
    private val credentials: DeviceCredentials,
    private val http: HttpClient = UrlConnectionHttp,
) : CutoffSender, CutoffReader {

    /** Null while the phone is not paired. */
    private fun headers(wire: Wire): Map<String, String>? {
        val auth = wire.authorization ?: return null
        return linkedMapOf(
            "Content-Type" to "application/json",
            "X-HON-Knows" to "busy,words2,words4,words6,words7,words8",
            "Authorization" to auth,
        )
    }

    @Throws(IOException::class)
    private fun post(path: String, body: Map<String, Any?>): HttpResult {
        // An interrupted worker stops before anything is sent.
        if (Thread.currentThread().isInterrupted) throw IOException("Stop delivery cancelled")
        val wire = Wire.of(credentials)
        // An unpaired phone fails as an IOException, like a network error.
        val headers = headers(wire) ?: throw IOException("this phone is not paired yet")
        val url = "${wire.root}/$path"
        val bytes = ManifestJson.pretty(body).toByteArray(Charsets.UTF_8)
        return http.request("POST", url, headers, bytes, 10_000)
    }

    /** Delivers a Stop and returns the switchboard's status code. */
    @Throws(IOException::class)
    override fun send(cutoff: StopCutoff): Int {
        fun at(seconds: Double) = post("calls/${cutoff.callId}/cutoff", cutoff.body() + ("at" to seconds))
        fun refusedAsFuture(r: HttpResult): Boolean =
            r.status == 400 && Json.obj(r.text)?.get("error") == "at is in the future"
        // A Stop refused as "in the future" is re-sent at the switchboard's
        // own time, then at no later than the call's start.
        var result = at(cutoff.at)
        if (refusedAsFuture(result)) {
            // Only a finite server time is re-sent.
            val servers = cutoff.serverAt?.takeIf { it.isFinite() }
            if (servers != null) result = at(servers)
        }
        if (refusedAsFuture(result))
            // minOf(0.0, seconds) sends 0 or earlier: a Stop at 12.5 s is re-sent at 0.0, one at
            // -2.0 at -2.0.
            result = at(minOf(0.0, cutoff.seconds))
        // A Stop that landed outside an agreement, or a call the switchboard
        // does not know, also withdraws consent with this peer.
        val accepted = Json.obj(result.text)
        val scoped = accepted?.get("agreementScoped") == true
        // Precedence groups this as (2xx and not scoped) or 404, so a 404 withdraws consent
        // whatever the body says.
        if ((result.status in 200..299) &&
            !scoped ||
            result.status == 404) {
            val consent = post("consent", linkedMapOf<String, Any?>("with" to cutoff.peerId, "agreed" to false, "version" to 2).also { record -> cutoff.agreementId?.let { record["agreementId"] = it } })
            // If the withdrawal fails, 503 is reported instead of the Stop's success, so the
            // caller sees delivery as incomplete.
            return if (consent.status in 200..299) result.status else 503
        }
        return result.status
    }

    /**
     * Reads the consent record for a (peer, call) pair, parsed into a
     * [ConsentReply].
     */
    @Throws(IOException::class)
    fun consent(peerId: String, callId: String): ConsentReply {
        val wire = Wire.of(credentials)
        val headers = headers(wire) ?: throw IOException("this phone is not paired yet")
        val query = "with=${URLEncoder.encode(peerId, "UTF-8")}&call=${URLEncoder.encode(callId, "UTF-8")}"
        val result = http.request("GET", "${wire.root}/consent?$query", headers, null, 10_000)
        // A non-2xx answer throws Answered, so StopGate counts it towards support; transport
        // failures stay plain IOExceptions.
        if (result.status !in 200..299) throw Answered("consent answered ${result.status}")
        return ConsentReply.parse(result.text) ?: throw Answered("consent answered something unreadable")
    }

    /** The Stops carried by the consent record. */
    @Throws(IOException::class)
    override fun cutoffs(callId: String, peerId: String): CallCutoffs? = consent(peerId, callId).cutoff

    /** The switchboard answered, but not with a usable reply. Connection
     * failures stay ordinary IOExceptions. */
    class Answered(message: String) : IOException(message)

}
