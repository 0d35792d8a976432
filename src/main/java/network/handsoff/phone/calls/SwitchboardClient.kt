package network.handsoff.phone.calls

import java.io.IOException
import java.net.URLEncoder
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import network.handsoff.phone.MiniJson
import network.handsoff.phone.seams.DeviceCredentials

/**
 * The switchboard client: every route the app speaks over HTTP — pairing,
 * invites, the people list, editions, web sessions, push and alert
 * registration, call control, consent, person decisions, support and call
 * history.
 *
 * The call routes are also reachable through [CallApi] and the history routes
 * through [HistoryApi]. The authorization is taken from the device credentials
 * for each request and travels on the request's authorization field.
 *
 * Transport failure arrives as [SwitchboardError] with status 0.
 */
class SwitchboardClient(
    private val credentials: DeviceCredentials,
    private val transport: Transport = UrlConnectionTransport(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val trace: (String) -> Unit = {},
) : CallApi, HistoryApi {

    /** Pairs this device with a pairing code; the answer carries the device
     *  token together with both people of the pair. */
    suspend fun pair(code: String, name: String): Paired {
        val b = post("pair", mapOf("code" to code, "name" to name))
        // Every field is required. A missing token or person, or a person that Person.from cannot
        // read, fails the whole pairing.
        return Paired(
            deviceToken = str(b, "deviceToken") ?: throw bad("pair"),
            you = Person.from(map(b, "you") ?: throw bad("pair")) ?: throw bad("pair"),
            pairedWith = Person.from(map(b, "pairedWith") ?: throw bad("pair")) ?: throw bad("pair"),
        )
    }

    /** Claims a device with a code; a missing or blank device token in the
     *  answer is an unreadable answer. */
    suspend fun claim(code: String): Claimed {
        val b = post("devices/claim", mapOf("code" to code))
        // A present but blank token is rejected the same way as a missing one.
        val token = str(b, "deviceToken")?.takeIf { it.isNotBlank() }
            ?: throw bad("devices/claim")
        return Claimed(
            deviceToken = token,
            you = Person.from(map(b, "you") ?: throw bad("devices/claim")) ?: throw bad("devices/claim"),
        )
    }

    /** Spends an invite code and answers with both people of the resulting
     *  pair. */
    suspend fun acceptInvite(code: String): Accepted {
        val b = post("invites/accept", mapOf("code" to code))
        return Accepted(
            you = Person.from(map(b, "you") ?: throw bad("invites/accept")) ?: throw bad("invites/accept"),
            pairedWith = Person.from(map(b, "pairedWith") ?: throw bad("invites/accept")) ?: throw bad("invites/accept"),
        )
    }

    /** Mints an invite and renders its link and its code together as one
     *  shareable text. */
    suspend fun invite(): String {
        val b = post("invites", emptyMap())
        val code = str(b, "code") ?: throw bad("invites")
        val link = str(b, "link") ?: throw bad("invites")
        // The link goes on the first line and the code on the second.
        return "Join me on HON Phone: $link\n$code"
    }

    /** The people list. */
    suspend fun people(): List<Person> = peopleAnswer().rows

    /** [people] read row by row, so a record the phone cannot read does not
     *  hide the rest. */
    suspend fun peopleAnswer(): RowByRow<Person> {
        val res = call(HttpRequest("GET", "people"))
        // Rows are read one at a time. A null from RowByRow.read, which happens when the body
        // cannot be read as a list at all, is an unreadable answer.
        return RowByRow.read(Json.list(res.body), Person::from)
            ?: throw bad("people")
    }

    /** Registers an FCM token for ringing. RINGS_HERE on 200, and
     *  OTHER_DEVICE_RINGS on 409, when another device rings instead; any
     *  other status throws [SwitchboardError]. */
    suspend fun registerPush(
        fcmToken: String,
        kind: String = "phone",
        takeover: Boolean = false,
    ): RingingState {
        // The takeover flag is only sent when it is asked for.
        val res = raw(
            HttpRequest(
                "POST", "devices/push",
                body = MiniJson.encode(
                    buildMap {
                        put("fcm", fcmToken)
                        put("kind", kind)
                        // When takeover is false, the key is omitted rather than sent as false.
                        if (takeover) put("takeover", true)
                    },
                ),
            ),
        )
        // A 409 is a normal outcome here, not an error. This is why the raw response is used
        // instead of call().
        return when (res.status) {
            200 -> RingingState.RINGS_HERE
            409 -> RingingState.OTHER_DEVICE_RINGS
            else -> throw SwitchboardError(res.status, errorText(res.body))
        }
    }

    /** Registers an FCM token for missed-call alerts, together with whether
     *  alerts are allowed; allowed=false retires the registration. */
    suspend fun registerAlert(fcmToken: String, allowed: Boolean, kind: String = "phone") {
        post(
            "devices/alert",
            mapOf(
                "fcm" to fcmToken,
                "allowed" to allowed,
                "kind" to kind,
                "capabilities" to listOf("missed"),
            ),
        )
    }

    /**
     * The edition listing: the pending rows, with bodies fetched one by one
     * through [edition].
     */
    suspend fun editions(): EditionListing {
        val res = call(HttpRequest("GET", "editions", authorize = true))
        return EditionRow.listing(res.body)
    }

    /** One pending edition by call id; a non-2xx answer throws
     *  [SwitchboardError]. */
    suspend fun edition(callId: String): Edition {
        // The id is a path segment: validate it before it becomes part of a
        // path, so nothing path-shaped can ride in on it.
        if (!SummaryTap.validCallId(callId)) throw bad("editions/<id>")
        val res = call(HttpRequest("GET", "editions/$callId", authorize = true))
        return Edition.from(Json.obj(res.body) ?: throw bad("editions/<id>"))
            ?: throw bad("editions/<id>")
    }

    /** Looks up a web sign-in code the user typed. */
    suspend fun webLookup(code: String): WebLookup {
        val b = post("web/lookup", mapOf("code" to code))
        return WebLookup.from(b) ?: throw bad("web/lookup")
    }

    /** Approves a web sign-in code and answers with the session. */
    suspend fun webApprove(code: String): String =
        str(post("web/approve", mapOf("code" to code)), "session")
            ?: throw bad("web/approve")

    /** The web sessions of this account. */
    suspend fun webSessions(): RowByRow<WebBrowser> {
        val res = call(HttpRequest("GET", "web/sessions", authorize = true))
        return WebBrowser.list(res.body)
    }

    /** Revokes one web session. */
    suspend fun revokeWebSession(id: String) {
        // Encoded as a path segment, so reserved bytes never redirect the route.
        val encoded = URLEncoder.encode(id, "UTF-8").replace("+", "%20")
        post("web/sessions/$encoded/revoke", emptyMap())
    }

    override suspend fun startCall(personId: String, readyGate: Boolean): CallTicket {
        val b = post(
            "calls",
            // readyGate is only sent when it is set; otherwise the body names
            // just the callee.
            if (readyGate) mapOf("to" to personId, "readyGate" to true)
            else mapOf("to" to personId),
        )
        return CallTicket(
            callId = str(b, "callId") ?: throw bad("calls"),
            mediaUrl = str(b, "mediaURL") ?: "",
            mediaToken = str(b, "mediaToken") ?: "",
            busy = bool(b, "busy") == true,
            joined = bool(b, "joined") == true,
            ringbackTone = bool(b, "ringbackTone") == true,
            liveBy = str(b, "liveBy"),
            confirmed = bool(b, "confirmed"),
            awaitReady = bool(b, "awaitReady") == true,
        )
    }

    override suspend fun ringing(callId: String) {
        post("calls/$callId/ringing", emptyMap())
    }

    override suspend fun answered(callId: String, readyGate: Boolean) {
        // With readyGate the answer also carries `ready=will-say` and
        // `capture=gated`; without it the body is empty.
        post(
            "calls/$callId/answered",
            if (readyGate) mapOf("ready" to "will-say", "capture" to "gated") else emptyMap(),
        )
    }

    override suspend fun ready(callId: String) {
        post("calls/$callId/ready", emptyMap())
    }

    override suspend fun ended(callId: String, reason: String?) {
        // With no reason, an empty object is sent rather than a null reason.
        post("calls/$callId/ended", if (reason == null) emptyMap() else mapOf("reason" to reason))
    }

    override suspend fun failed(callId: String, reason: String) {
        post("calls/$callId/failed", mapOf("reason" to reason))
    }

    override suspend fun events(callId: String, after: String): CallEvent {
        // A long poll, so the read timeout is 40s.
        val res =
            call(
                HttpRequest(
                    "GET",
                    "calls/$callId/events",
                    query = listOf("after" to after),
                    timeoutMs = 40_000,
                ),
            )
        return CallEvent.from(Json.obj(res.body) ?: throw bad("events"))
            ?: throw bad("events")
    }

    /**
     * The media ticket for an incoming call, in two steps.
     *
     * First the call's own media route: a 2xx answer with url and token is the
     * ticket. A 404 "no such call" means there is no ticket; any other status
     * than 404 or 405 throws [SwitchboardError].
     *
     * Otherwise the rings list is read, and the ring for this call id with url
     * and token is the ticket. Null when neither step finds one.
     */
    override suspend fun mediaTicket(callId: String): MediaTicket? {
        // The answer is read whatever its status, because this route's 404 and 405 answers send
        // the lookup on to the rings list rather than failing.
        val res = raw(HttpRequest("GET", "calls/$callId/media"))
        val code = res.status
        if (code in 200..299) {
            val t = Json.obj(res.body)
            val url = t?.let { str(it, "mediaURL") }
            val token = t?.let { str(it, "mediaToken") }
            // A 2xx answer without both url and token is not a ticket. It falls through to the
            // rings list below instead of returning.
            if (t != null && url != null && token != null) {
                trace("media ticket $callId via calls/<id>/media")
                return MediaTicket(
                    callId = callId,
                    fromId = str(t, "fromId") ?: "",
                    fromName = str(t, "fromName") ?: "",
                    mediaUrl = url,
                    mediaToken = token,
                )
            }
        } else if (res.status == 404 && errorText(res.body) == "no such call") {
            return null
        } else if (res.status != 404 && res.status != 405) {
            throw SwitchboardError(res.status, errorText(res.body))
        }
        // No ticket from the call's own route: fall back to the rings list.
        val rings = Json.list(
            call(HttpRequest("GET", "rings", timeoutMs = 40_000)).body,
        ) ?: throw bad("rings")
        for (item in rings) {
            // A ring that is not a JSON object is skipped instead of failing the whole lookup.
            val r = item as? Map<String, Any?> ?: continue
            if (str(r, "callId") != callId) continue
            trace("media ticket $callId via rings (test person)")
            val fromId = str(r, "fromId") ?: ""
            val fromName = str(r, "fromName") ?: ""
            // A ring for this call id that lacks a url or token does not end the search. Later
            // rows with the same id are still tried.
            val url = str(r, "mediaURL") ?: continue
            val token = str(r, "mediaToken") ?: continue
            return MediaTicket(
                callId = callId,
                fromId = fromId,
                fromName = fromName,
                mediaUrl = url,
                mediaToken = token,
            )
        }
        // Null here means no usable ticket came from either route.
        return null
    }

    /**
     * Call history as the switchboard records it; rows it cannot read are
     * dropped.
     */
    override suspend fun history(): List<CallRecord> {
        val b =
            Json.obj(call(HttpRequest("GET", "history")).body)
                ?: throw bad("history")
        val rows = b["calls"] as? List<*> ?: throw bad("history")
        // Rows that are not objects, or that CallRecord.from rejects, are dropped silently. Only a
        // missing or non-list "calls" field fails.
        return rows.mapNotNull { (it as? Map<String, Any?>)?.let(CallRecord::from) }
    }

    /** Reports a call missed on this device. True only when the switchboard
     *  answers with the notice "local". */
    suspend fun claimLocalMissed(callId: String, reason: String): Boolean {
        // A missing notice, or any other value, counts as not claimed locally.
        return str(post("calls/$callId/missed-local", mapOf("reason" to reason)), "notice") == "local"
    }

    override suspend fun clearHistory() {
        post("history/clear", emptyMap())
    }

    override suspend fun observed(obs: RingObservation, device: String) {
        post(
            "calls/${obs.callId}/observed",
            buildMap {
                put("event", obs.event)
                put("device", device)
                put("at", obs.at)
                obs.reason?.let { put("reason", it) }
            },
        )
    }

    /**
     * Sends this device's consent decision toward a peer to the switchboard
     * and answers with the consent it recorded.
     */
    suspend fun sendConsent(
        with: String,
        agreed: Boolean,
        version: Int,
        requestId: String? = null,
        agreementId: String? = null,
        decisionRevision: Long = 0L,
    ): PeerConsent? {
        // An agreement carries the projection fields and its request id; a
        // withdrawal names the agreement it closes when it knows one.
        val body = linkedMapOf<String, Any?>("with" to with, "agreed" to agreed, "version" to version)
        // Only an agreement carries the projection flag, the revision and the request id. A
        // withdrawal carries the close reason and, when known, the agreement id.
        if (agreed) {
            body["projection"] = true
            body["decisionRevision"] = decisionRevision
            requestId?.let { body["requestId"] = it }
        } else {
            body["closeReason"] = "call"
            agreementId?.let { body["agreementId"] = it }
        }
        val b = post("consent", body)
        return PeerConsent.from(b)
    }

    /**
     * Reads the person decision held by the switchboard.
     */
    suspend fun personDecision(): PersonDecision {
        val b = Json.obj(
            call(HttpRequest("GET", "person-decision")).body,
        )
        // A body that is not a JSON object is decoded as an empty map. Whether that yields a
        // decision or an unreadable-answer error is left to PersonDecision.from.
        return decodeDecision(b ?: emptyMap())
    }

    /** Submits one person decision and answers with the resulting decision.
     *  The operation id must be non-blank and at most 128 characters. */
    suspend fun decidePerson(
        operation: String,
        version: Int? = null,
        ownerIds: Set<String> = emptySet(),
        excluded: Set<String> = emptySet(),
        peerId: String? = null,
        restoreEveryone: Boolean = false,
        migration: PersonDecision? = null,
        operationId: String = UUID.randomUUID().toString(),
    ): PersonDecision {
        // This check runs before any request is made. A blank or overlong id throws
        // IllegalArgumentException, not SwitchboardError.
        require(operationId.isNotBlank() && operationId.length <= 128)
        val body = linkedMapOf<String, Any?>(
            "operation" to operation,
            "operationId" to operationId,
            "ownerIds" to ownerIds.sorted(),
            "excluded" to excluded.sorted(),
            "restoreEveryone" to restoreEveryone,
        )
        version?.let { body["version"] = it }
        peerId?.let { body["peerId"] = it }
        // A migration overwrites the version, owner ids and excluded entries set above. The map
        // keeps their first insertion position, so the key order of the encoded body does not
        // change.
        migration?.let {
            body["universal"] = it.universal
            body["version"] = it.version
            body["ownerIds"] = it.ownerIds.sorted()
            body["excluded"] = it.excluded.sorted()
        }
        return decodeDecision(post("person-decision", body))
    }

    suspend fun upgradeWords(pending: PendingWordsUpgrade): PersonDecision {
        val body = mapOf(
            "operation" to "upgrade-words",
            "operationId" to pending.id,
            "decisionRevision" to pending.decisionRevision,
            "version" to 8,
            "ownerIds" to pending.offer.ownerIds.sorted(),
        )
        return decodeDecision(post("person-decision", body))
    }

    /** Marks the given edition rows as read. */
    suspend fun markEditionsRead(rows: List<EditionRow>) {
        val body = MiniJson.encode(
            mapOf("rows" to rows.map { mapOf("callId" to it.callId, "version" to it.version) }),
        )
        call(HttpRequest("POST", "editions/mark-read", authorize = true, body = body))
    }

    // Decoding failures from PersonDecision.from surface as a SwitchboardError with status 0, like
    // every other unreadable answer.
    private fun decodeDecision(body: Map<String, Any?>): PersonDecision =
        try {
            PersonDecision.from(body)
        } catch (_: IllegalArgumentException) {
            throw bad("person-decision")
        } catch (_: IllegalStateException) {
            throw bad("person-decision")
        }

    /**
     * Reads both halves of a consent pair — this device's decision toward
     * `with` and the peer's decision toward us — optionally for one call.
     */
    suspend fun consent(with: String, callId: String? = null): ConsentReply {
        val query = buildList {
            add("with" to with)
            if (callId != null) add("call" to callId)
        }
        val b =
            Json.obj(call(HttpRequest("GET", "consent", query)).body)
                ?: throw bad("consent")
        return ConsentReply(
            with = str(b, "with") ?: with,
            mine = PeerConsent.from(map(b, "mine")),
            theirs = PeerConsent.from(map(b, "theirs")),
            nowSec = double_(b, "now"),
            cutoff = map(b, "cutoff"),
        )
    }

    suspend fun sendCutoff(c: StopCutoff): Int {
        post(
            "calls/${c.callId}/cutoff",
            mapOf("at" to c.atEpochMs / 1000.0, "seconds" to c.seconds),
        )
        // The post throws on any non-2xx status, so reaching this line always means the request
        // succeeded.
        return 200
    }

    /** Sends a support request; answers with its id, or null when the answer
     *  carries none. */
    suspend fun support(body: String): String? =
        Json.obj(post("support", body).second)?.let { str(it, "id") }

    /** Sends a support request from an unpaired device; answers with its id,
     *  or null when the answer carries none. */
    suspend fun supportUnpaired(body: String): String? =
        Json.obj(post("support/unpaired", body).second)?.let { str(it, "id") }

    // ── transport ───────────────────────────────

    private suspend fun post(path: String, body: Map<String, Any?>): Map<String, Any?> =
        Json.obj(post(path, MiniJson.encode(body)).second) ?: emptyMap()

    /** Returns (status, body) after a 2xx; throws [SwitchboardError] otherwise. */
    private suspend fun post(path: String, json: String): Pair<Int, String> {
        val res = call(HttpRequest("POST", path, body = json))
        return res.status to res.body
    }

    private suspend fun call(req: HttpRequest): HttpResponse {
        val res = raw(req)
        // Every non-2xx status throws, carrying the body's "error" text, or an empty string when
        // there is none.
        if (res.status !in 200..299) throw SwitchboardError(res.status, errorText(res.body))
        return res
    }

    /** Returns the response whatever its status; throws [SwitchboardError] only
     *  when the exchange itself failed (status 0). */
    private suspend fun raw(req: HttpRequest): HttpResponse =
        withContext(io) {
            try {
                // The credentials are read for each request and fill only this
                // copy of the request.
                val current = credentials.snapshot()
                // The credentials snapshot is taken inside the IO context on every call, so a
                // changed base URL or authorization takes effect on the next request.
                transport.send(current.baseUrl, req.copy(authorization = current.authorization.takeIf { req.authorize }))
                    ?: throw SwitchboardError(0, "no answer")
            } catch (e: IOException) {
                // Only IOException is turned into status 0. Any other exception from the transport
                // propagates unchanged.
                throw SwitchboardError(0, "${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            }
        }

    // A body that is not JSON, or has no "error" string, gives an empty text rather than null.
    private fun errorText(body: String): String = Json.obj(body)?.let { str(it, "error") }.orEmpty()

    private fun bad(route: String) = SwitchboardError(0, "unreadable answer from $route")
}
