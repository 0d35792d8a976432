// Stand-in for the app's own server (the switchboard), for runs and tests: its in-memory state and the routes' work.
package stubs.switchboard

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import network.handsoff.phone.record.Json

/** An answer the dispatcher sends as `{"error": message}`. */
class Fail(val status: Int, message: String) : Exception(message)

/** What a route answers: a status and a JSON tree. */
class Reply(val status: Int, val body: Any?)

/**
 * People, devices, pairs, calls, consent, decisions, editions, web sessions and uploads, all in
 * memory. Every route runs under this object's monitor; a change wakes the long polls.
 */
class Board {
    class Person(val id: String, var name: String, val archiveOwner: Boolean = false, val callingHandle: String? = null)
    class Device(val token: String, val person: Person) {
        var fcm: String? = null
        var alertAllowed = false
        var alertCapabilities: List<String> = emptyList()
    }

    class Call(val id: String, val from: Person, val to: Person, val startedMs: Long) {
        var state = "pushed"
        var reason: String? = null
        var answeredMs: Long? = null
        var liveMs: Long? = null
        var endedMs: Long? = null
        var liveBy: String? = null
        var readyGate = false
        var declined = false
        var missedLocal: String? = null
        val ready = mutableSetOf<String>()
        val cutoffs = mutableMapOf<String, Map<String, Any?>>()
        val observed = mutableListOf<Map<String, Any?>>()
        val hiddenFor = mutableSetOf<String>()
        val terminal get() = state in TERMINAL
        fun peerOf(p: Person) = if (p === from) to else from
        fun party(p: Person) = p === from || p === to
    }

    class Upload(val size: Long) {
        val bytes = ByteArray(size.toInt())
        var held = mutableListOf<LongArray>()
        var verified = false
    }

    private val random = SecureRandom()
    private val people = mutableMapOf<String, Person>()
    private val devices = mutableMapOf<String, Device>()
    private val ringsOn = mutableMapOf<String, Device>()
    private val pairs = mutableMapOf<String, MutableSet<String>>()
    private val invites = mutableMapOf<String, Person>()
    private val deviceCodes = mutableMapOf<String, Person>()
    private val calls = LinkedHashMap<String, Call>()
    private val consents = mutableMapOf<Pair<String, String>, MutableList<Map<String, Any?>>>()
    private val decisions = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    private val operations = mutableMapOf<Pair<String, String>, Map<String, Any?>>()
    private val editions = mutableMapOf<String, LinkedHashMap<String, MutableMap<String, Any?>>>()
    private val webCodes = mutableMapOf<String, MutableMap<String, Any?>>()
    private val webSessions = LinkedHashMap<String, MutableMap<String, Any?>>()
    private val support = mutableListOf<Map<String, Any?>>()
    private val pushes = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    private val uploads = mutableMapOf<String, Upload>()
    private val completed = mutableMapOf<String, Long>()

    private fun now() = System.currentTimeMillis()
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun code(n: Int, alphabet: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") =
        (1..n).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    private fun norm(code: Any?) = (code as? String)?.uppercase()?.filter { it.isLetterOrDigit() }.orEmpty()
    private fun str(b: Map<String, Any?>, k: String) = b[k] as? String ?: throw Fail(400, "missing $k")
    private fun changed() = (this as Object).notifyAll()

    /** The device a request's `Authorization` names: `Bearer <token>` (or the bare token). */
    private fun device(authorization: String?) = devices[authorization?.trim()?.substringAfterLast(' ')]

    fun personOf(authorization: String?): Person = device(authorization)?.person ?: throw Fail(401, "not signed in")

    private fun deviceOf(authorization: String?) = device(authorization)!!

    fun personMap(p: Person) = linkedMapOf<String, Any?>("id" to p.id, "name" to p.name, "archiveOwner" to p.archiveOwner)
        .apply { p.callingHandle?.let { put("callingHandle", it) } }
    private fun paired(a: Person, b: Person) = pairs[a.id]?.contains(b.id) == true
    private fun pair(a: Person, b: Person) {
        pairs.getOrPut(a.id) { mutableSetOf() }.add(b.id)
        pairs.getOrPut(b.id) { mutableSetOf() }.add(a.id)
        changed()
    }

    fun newPerson(name: String, archiveOwner: Boolean = false, callingHandle: String? = null): Pair<Person, String> {
        val p = Person(UUID.randomUUID().toString(), name.ifBlank { "Someone" }, archiveOwner, callingHandle)
        people[p.id] = p
        val token = UUID.randomUUID().toString().replace("-", "") + code(8)
        devices[token] = Device(token, p)
        return p to token
    }

    fun person(id: Any?): Person = people[id as? String] ?: throw Fail(404, "no such person")

    // ── pairing ─────────────────────────────────

    /** A new phone spends [code] (someone's invite) and becomes a new person paired with its maker. */
    fun pair(b: Map<String, Any?>): Map<String, Any?> {
        val maker = invites.remove(norm(b["code"])) ?: throw Fail(404, "invite not found")
        val (you, token) = newPerson((b["name"] as? String).orEmpty().trim())
        pair(you, maker)
        return mapOf("deviceToken" to token, "you" to personMap(you), "pairedWith" to personMap(maker))
    }

    /** A signed-in person spends someone else's invite. */
    fun acceptInvite(you: Person, b: Map<String, Any?>): Map<String, Any?> {
        val c = norm(b["code"])
        val maker = invites[c] ?: throw Fail(404, "invite not found")
        if (maker === you) throw Fail(400, "that is your own invite")
        invites.remove(c)
        pair(you, maker)
        return mapOf("you" to personMap(you), "pairedWith" to personMap(maker))
    }

    fun invite(you: Person): Map<String, Any?> {
        val c = code(8)
        invites[c] = you
        return mapOf("code" to "${c.take(4)}-${c.drop(4)}", "link" to "honphone://pair?code=$c")
    }

    /** A device code signs a new device in as an existing person. */
    fun claim(b: Map<String, Any?>): Map<String, Any?> {
        val p = deviceCodes.remove(norm(b["code"])) ?: throw Fail(403, "code not found")
        val token = UUID.randomUUID().toString().replace("-", "") + code(8)
        devices[token] = Device(token, p)
        return mapOf("deviceToken" to token, "you" to personMap(p))
    }

    fun deviceCode(p: Person): Map<String, Any?> = code(6, "0123456789").let { deviceCodes[it] = p; mapOf("code" to it) }

    fun people(you: Person): List<Any?> = pairs[you.id].orEmpty().mapNotNull { people[it] }.map(::personMap)

    // ── devices ─────────────────────────────────

    fun registerPush(auth: String?, b: Map<String, Any?>): Reply {
        val d = deviceOf(auth)
        d.fcm = str(b, "fcm")
        val current = ringsOn[d.person.id]
        if (current == null || current === d || b["takeover"] == true) {
            ringsOn[d.person.id] = d
            return Reply(200, mapOf("ringsHere" to true))
        }
        return Reply(409, mapOf("error" to "another device rings", "ringsHere" to false))
    }

    fun registerAlert(auth: String?, b: Map<String, Any?>): Map<String, Any?> {
        val d = deviceOf(auth)
        d.fcm = str(b, "fcm")
        d.alertAllowed = b["allowed"] == true
        d.alertCapabilities = (b["capabilities"] as? List<*>).orEmpty().filterIsInstance<String>()
        return mapOf("allowed" to d.alertAllowed)
    }

    /** A wake push the switchboard would send to [p]'s ringing phone; the host reads them out. */
    private fun push(p: Person, data: Map<String, Any?>, fcm: String? = ringsOn[p.id]?.fcm) {
        pushes.getOrPut(p.id) { mutableListOf() }.add(mapOf("fcm" to fcm, "data" to data))
        changed()
    }

    fun pushesOf(p: Person): List<Any?> = pushes.remove(p.id).orEmpty()

    // ── calls ───────────────────────────────────

    fun call(you: Person?, id: String, must: Boolean = true): Call {
        val c = calls[id] ?: throw Fail(404, "no such call")
        tick(c)
        if (must && (you == null || !c.party(you))) throw Fail(404, "no such call")
        return c
    }

    /** A ring nobody answers ends as no_answer after [RING_MS]. */
    private fun tick(c: Call) {
        if (c.answeredMs == null && !c.terminal && now() - c.startedMs >= RING_MS) end(c, "no_answer", null)
    }

    private fun end(c: Call, state: String, reason: String?) {
        c.state = state
        c.reason = reason
        c.endedMs = now()
        changed()
    }

    private fun open(c: Call) { if (c.terminal) throw Fail(409, "call is over") }

    fun startCall(you: Person, b: Map<String, Any?>): Map<String, Any?> {
        val to = person(str(b, "to"))
        if (to === you) throw Fail(400, "cannot call yourself")
        if (!paired(you, to)) throw Fail(403, "not paired")
        val c = Call(UUID.randomUUID().toString(), you, to, now())
        calls[c.id] = c
        calls.values.forEach(::tick)
        val busy = calls.values.any { it !== c && !it.terminal && it.party(to) }
        if (busy) end(c, "busy", "busy")
        else push(to, mapOf("type" to "ring", "call_id" to c.id, "caller_name" to you.name, "from_id" to you.id,
            "expires_at" to ((c.startedMs + RING_MS) / 1000).toString(), "sent_at_ms" to now().toString()))
        return linkedMapOf("callId" to c.id, "mediaURL" to MEDIA_URL, "mediaToken" to mediaToken(c, you),
            "busy" to busy, "joined" to false, "ringbackTone" to true, "awaitReady" to false)
    }

    private fun mediaToken(c: Call, p: Person) = "${c.id}.${p.id}"

    fun ringing(you: Person, id: String) {
        val c = call(you, id)
        open(c)
        if (you !== c.to) throw Fail(409, "only the called phone rings")
        if (c.state == "pushed") { c.state = "ringing"; changed() }
    }

    fun answered(you: Person, id: String, b: Map<String, Any?>) {
        val c = call(you, id)
        open(c)
        if (you !== c.to) throw Fail(409, "only the called phone answers")
        if (c.answeredMs != null) return
        c.answeredMs = now()
        c.readyGate = b["ready"] == "will-say"
        c.state = "answered"
        if (!c.readyGate) live(c, "answer")
        changed()
    }

    /** With the ready gate, the call is live once the answering phone says it is ready. */
    fun ready(you: Person, id: String) {
        val c = call(you, id)
        open(c)
        c.ready += you.id
        if (c.state == "answered" && c.to.id in c.ready) live(c, "ready")
        changed()
    }

    private fun live(c: Call, by: String) {
        c.state = "live"
        c.liveBy = by
        c.liveMs = now()
    }

    fun ended(you: Person, id: String, b: Map<String, Any?>) {
        val c = call(you, id)
        open(c)
        when {
            c.answeredMs != null -> end(c, "ended", b["reason"] as? String)
            you === c.from -> end(c, "cancelled", null)
            else -> { c.declined = true; end(c, "ended", "declined") }
        }
    }

    fun failed(you: Person, id: String, b: Map<String, Any?>) {
        val c = call(you, id)
        open(c)
        end(c, "failed", str(b, "reason"))
    }

    /** Long poll: answers as soon as the state differs from [after] or the peer's Stop changes, or after [HOLD_MS]. */
    fun events(you: Person, id: String, after: String): Map<String, Any?> {
        val until = now() + HOLD_MS
        var c = call(you, id)
        val theirs = c.cutoffs[c.peerOf(you).id]
        while (c.state == after && !c.terminal && now() < until && c.cutoffs[c.peerOf(you).id] === theirs) {
            val wake = if (c.answeredMs == null && !c.terminal) minOf(until, c.startedMs + RING_MS) else until
            (this as Object).wait(maxOf(1L, wake - now()))
            c = call(you, id)
        }
        return event(c, you)
    }

    private fun event(c: Call, you: Person): Map<String, Any?> {
        val peer = c.peerOf(you).name
        val text = when (c.state) {
            "pushed" -> if (you === c.from) "Calling $peer…" else "$peer is calling."
            "ringing" -> if (you === c.from) "Ringing $peer…" else "$peer is calling."
            "answered" -> "Connecting to $peer…"
            "live" -> "Connected to $peer."
            "busy" -> "$peer is on another call."
            "no_answer" -> "$peer didn't answer."
            "cancelled" -> "Call cancelled."
            "failed" -> "The call couldn't connect."
            else -> if (c.declined && you === c.from) "$peer declined." else "Call ended."
        }
        return linkedMapOf<String, Any?>("state" to c.state, "text" to text, "ringback" to (c.state == "ringing"),
            "ended" to c.terminal, "answered" to (c.answeredMs != null), "awaitReady" to false).apply {
            c.liveBy?.let { put("liveBy", it); put("confirmed", true) }
            c.reason?.let { put("reason", it) }
            c.cutoffs[c.peerOf(you).id]?.let { put("cutoffs", mapOf("theirs" to it)) }
        }
    }

    fun media(you: Person, id: String): Map<String, Any?> {
        val c = call(you, id)
        open(c)
        return ring(c, you) - "callId"
    }

    fun rings(you: Person): List<Any?> = calls.values.onEach(::tick)
        .filter { it.to === you && it.answeredMs == null && !it.terminal }
        .map { ring(it, you) }

    private fun ring(c: Call, you: Person) = mapOf("callId" to c.id, "fromId" to c.from.id, "fromName" to c.from.name,
        "mediaURL" to MEDIA_URL, "mediaToken" to mediaToken(c, you))

    fun observed(you: Person, id: String, b: Map<String, Any?>) {
        val c = call(you, id)
        str(b, "event")
        c.observed += b + ("by" to you.id)
        changed()
    }

    /** A call the phone could not show (do not disturb): "local" when no missed alert reaches it. */
    fun missedLocal(you: Person, id: String, b: Map<String, Any?>): Map<String, Any?> {
        val c = call(you, id)
        if (you !== c.to) throw Fail(403, "not the called phone")
        if (c.answeredMs != null) throw Fail(409, "answered")
        c.missedLocal = str(b, "reason")
        val alerted = devices.values.firstOrNull { it.person === you && it.alertAllowed && "missed" in it.alertCapabilities }
        alerted?.let { push(you, mapOf("type" to "missed", "call_id" to c.id), it.fcm) }
        changed()
        return mapOf("notice" to if (alerted != null) "push" else "local")
    }

    fun history(you: Person): Map<String, Any?> = mapOf("calls" to calls.values.onEach(::tick)
        .filter { it.party(you) && you.id !in it.hiddenFor }.reversed().map { c ->
            val outgoing = c.from === you
            val refused = c.observed.any { it["event"] == "refused" && it["by"] == c.to.id } || c.missedLocal != null
            val outcome = when {
                c.answeredMs != null -> "answered"
                !c.terminal -> "attempt"
                c.state == "busy" -> "busy"
                c.declined -> "declined"
                !outgoing && refused -> "refused"
                !outgoing -> "missed"
                c.state == "failed" -> "not_connected"
                else -> c.state
            }
            linkedMapOf<String, Any?>("id" to c.id, "direction" to if (outgoing) "outgoing" else "incoming",
                "with" to personMap(c.peerOf(you)), "startedAt" to c.startedMs / 1000.0, "outcome" to outcome).apply {
                c.liveMs?.let { put("durationSeconds", ((c.endedMs ?: now()) - it) / 1000) }
                if (outcome == "refused") put("reason", c.missedLocal ?: "do_not_disturb")
            }
        })

    fun clearHistory(you: Person) = calls.values.filter { it.party(you) }.forEach { it.hiddenFor += you.id }

    // ── consent and cutoffs ─────────────────────

    private fun consentOf(from: Person, with: Person) = consents[from.id to with.id]?.lastOrNull()

    /** Each change is a new revision of the pair's record; the last one stands. */
    fun consent(you: Person, b: Map<String, Any?>): Map<String, Any?> {
        val with = people[b["with"] as? String]?.takeIf { paired(you, it) } ?: throw Fail(403, "not paired")
        val version = (b["version"] as? Number)?.toInt() ?: throw Fail(400, "missing version")
        val prev = consentOf(you, with)
        val now = iso(now())
        val next: Map<String, Any?> = if (b["agreed"] == true) {
            val same = prev?.get("version") == version.toLong() || b["requestId"] != null && prev?.get("requestId") == b["requestId"]
            if (prev != null && prev["agreed"] == true && prev["revokedAt"] == null && same) return prev
            linkedMapOf("agreed" to true, "version" to version.toLong(), "agreedAt" to now, "at" to now,
                "agreementId" to UUID.randomUUID().toString(), "requestId" to b["requestId"],
                "previousRevokedAt" to prev?.get("revokedAt"), "decisionRevision" to b["decisionRevision"])
        } else {
            val named = b["agreementId"] as? String
            if (prev != null && (prev["agreed"] != true || named != null && named != prev["agreementId"])) return prev
            (prev ?: linkedMapOf("version" to version.toLong())) +
                linkedMapOf("agreed" to false, "revokedAt" to now, "at" to now, "closeReason" to (b["closeReason"] ?: "call"))
        }
        consents.getOrPut(you.id to with.id) { mutableListOf() }.add(next.filterValues { it != null })
        changed()
        return consentOf(you, with)!!
    }

    fun readConsent(you: Person, q: Map<String, String>): Map<String, Any?> {
        val with = people[q["with"]]?.takeIf { paired(you, it) } ?: throw Fail(403, "not paired")
        val c = q["call"]?.let { calls[it] }?.takeIf { it.party(you) && it.party(with) }
        return linkedMapOf<String, Any?>("with" to with.id, "now" to now() / 1000.0).apply {
            consentOf(you, with)?.let { put("mine", it) }
            consentOf(with, you)?.let { put("theirs", it) }
            if (c != null) {
                put("cutoff", linkedMapOf("mine" to c.cutoffs[you.id], "theirs" to c.cutoffs[with.id]).filterValues { it != null })
            }
        }
    }

    /** A Stop: kept for the peer to read; scoped when an agreement toward the peer stands. */
    fun cutoff(you: Person, id: String, b: Map<String, Any?>): Map<String, Any?> {
        val c = call(you, id)
        val at = (b["at"] as? Number)?.toDouble() ?: throw Fail(400, "missing at")
        val seconds = (b["seconds"] as? Number)?.toDouble() ?: throw Fail(400, "missing seconds")
        val now = now() / 1000.0
        if (at > now + 5) throw Fail(400, "at is in the future")
        c.cutoffs[you.id] = linkedMapOf("at" to at, "seconds" to seconds, "receivedAt" to now, "serverAt" to b["serverAt"],
            "uncertainty" to b["uncertainty"], "stopId" to b["stopId"]).filterValues { it != null }
        changed()
        val mine = consents[you.id to c.peerOf(you).id].orEmpty()
        val scoped = b["agreementId"]?.let { a -> mine.any { it["agreementId"] == a } }
            ?: (mine.lastOrNull()?.let { it["agreed"] == true && it["revokedAt"] == null } == true)
        changed()
        return mapOf("agreementScoped" to scoped, "receivedAt" to now)
    }

    // ── person decision ─────────────────────────

    fun decision(you: Person): Map<String, Any?> = decisions[you.id]?.lastOrNull() ?: linkedMapOf(
        "universal" to "none", "revision" to 0L, "ownerIds" to emptyList<String>(), "excluded" to emptyList<String>(),
        "migrationOpen" to false)

    /** One operation makes one revision; an operation id seen before answers what it made then. */
    fun decide(you: Person, b: Map<String, Any?>): Map<String, Any?> {
        val op = str(b, "operation")
        val opId = str(b, "operationId")
        operations[you.id to opId]?.let { return it }
        val d = LinkedHashMap(decision(you))
        val ids = { k: String -> (b[k] as? List<*>)?.filterIsInstance<String>()?.sorted() }
        val peer = (b["peerId"] as? String)?.let { id ->
            people[id]?.takeIf { paired(you, it) } ?: throw Fail(403, "not paired")
        }
        val version = (b["version"] as? Number)?.toLong()
        val excluded = (d["excluded"] as List<*>).filterIsInstance<String>().toMutableSet()
        when (op) {
            "agree", "migrate" -> {
                val universal = if (op == "migrate") str(b, "universal") else "agreed"
                if (universal == "agreed" && version !in 5L..8L) throw Fail(400, "bad version")
                d["universal"] = universal
                d["version"] = version
                ids("ownerIds")?.let { d["ownerIds"] = it }
                excluded.clear(); ids("excluded")?.let(excluded::addAll)
                peer?.let { excluded -= it.id }
                d["migrationOpen"] = false
            }
            "agree-person" -> excluded -= (peer ?: throw Fail(400, "missing peerId")).id
            "stop-person" -> excluded += (peer ?: throw Fail(400, "missing peerId")).id
            "stop-everyone" -> d["universal"] = "stopped"
            "stop-live-reading" -> peer ?: throw Fail(400, "missing peerId")
            "upgrade-words" -> {
                if ((b["decisionRevision"] as? Number)?.toLong() != d["revision"]) throw Fail(409, "revision moved")
                if (d["universal"] != "agreed") throw Fail(400, "not agreed")
                d["version"] = 8L
            }
            else -> throw Fail(400, "unknown operation")
        }
        d["excluded"] = excluded.sorted()
        d["revision"] = (d["revision"] as Long) + 1
        d["at"] = iso(now())
        decisions.getOrPut(you.id) { mutableListOf() }.add(d)
        operations[you.id to opId] = d
        changed()
        return d
    }

    // ── editions ────────────────────────────────

    /** A new version of the summary of [callId] for [owner]; it replaces the one before, unread. */
    fun addEdition(owner: Person, callId: String, html: String, with: String?): Map<String, Any?> {
        val c = calls[callId]
        val prev = editions[owner.id]?.get(callId)
        val version = ((prev?.get("version") as? Long) ?: 0L) + 1
        val e = linkedMapOf<String, Any?>("callId" to callId, "version" to version, "readyAt" to iso(now()),
            "startedAt" to iso(c?.startedMs ?: now()), "with" to (with ?: c?.peerOf(owner)?.name ?: "Someone"),
            "replaces" to prev?.get("version"), "html" to html, "read" to false)
        editions.getOrPut(owner.id) { LinkedHashMap() }[callId] = e
        push(owner, mapOf("type" to "summary", "call_id" to callId))
        return mapOf("callId" to callId, "version" to version)
    }

    fun editions(you: Person): List<Any?> = editions[you.id].orEmpty().values.map { e ->
        mapOf("callId" to e["callId"], "with" to mapOf("name" to e["with"]), "version" to e["version"],
            "readyAt" to e["readyAt"], "startedAt" to e["startedAt"], "read" to e["read"])
    }

    fun edition(you: Person, callId: String): Map<String, Any?> {
        val e = editions[you.id]?.get(callId) ?: throw Fail(404, "not found")
        // An edition fetched by the phone counts as read.
        e["read"] = true
        return linkedMapOf<String, Any?>("callId" to callId, "version" to e["version"], "readyAt" to e["readyAt"],
            "sha256" to sha256((e["html"] as String).toByteArray()), "html" to e["html"]).apply { e["replaces"]?.let { put("replaces", it) } }
    }

    fun markRead(you: Person, b: Map<String, Any?>) {
        for (r in (b["rows"] as? List<*>).orEmpty()) {
            val row = r as? Map<*, *> ?: continue
            val e = editions[you.id]?.get(row["callId"]) ?: continue
            if ((row["version"] as? Number)?.toLong() == e["version"]) e["read"] = true
        }
    }

    // ── web sign-in ─────────────────────────────

    fun webCode(b: Map<String, Any?>): Map<String, Any?> {
        val c = code(8, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789")
        webCodes[c] = linkedMapOf("brand" to (b["brand"] ?: "Firefox"), "platform" to (b["platform"] ?: "Linux"),
            "askedAt" to iso(now()), "askedMs" to now())
        return mapOf("code" to c)
    }

    private fun webAsk(b: Map<String, Any?>): Pair<String, MutableMap<String, Any?>> {
        val c = norm(b["code"])
        val ask = webCodes[c]?.takeIf { it["session"] == null && now() - (it["askedMs"] as Long) < WEB_CODE_MS }
        return c to (ask ?: throw Fail(404, "code not found"))
    }

    fun webLookup(b: Map<String, Any?>): Map<String, Any?> = webAsk(b).second.filterKeys { it !in setOf("session", "askedMs") }

    fun webApprove(you: Person, b: Map<String, Any?>): Map<String, Any?> {
        val ask = webAsk(b).second
        val id = UUID.randomUUID().toString()
        ask["session"] = id
        webSessions[id] = linkedMapOf("id" to id, "brand" to ask["brand"], "platform" to ask["platform"],
            "approvedAt" to iso(now()), "expiresAt" to iso(now() + 30L * 24 * 3600 * 1000), "person" to you.id)
        return mapOf("session" to id)
    }

    fun webSessions(you: Person): Map<String, Any?> = mapOf("sessions" to webSessions.values
        .filter { it["person"] == you.id && it["revokedAt"] == null }.map { it.filterKeys { k -> k != "person" } })

    fun revokeWeb(you: Person, id: String) {
        val s = webSessions[id]?.takeIf { it["person"] == you.id } ?: throw Fail(404, "no such session")
        s["revokedAt"] = iso(now())
    }

    // ── support ─────────────────────────────────

    fun support(you: Person?, body: ByteArray): Map<String, Any?> {
        if (body.size > 2_000_000) throw Fail(413, "too large")
        val tree = Json.obj(String(body)) ?: throw Fail(400, "not a JSON object")
        val id = "S-" + code(8)
        support += mapOf("id" to id, "person" to you?.id, "body" to tree)
        return mapOf("id" to id)
    }

    // ── uploads ─────────────────────────────────

    private fun party(you: Person, id: String, personId: String): Call {
        val c = call(you, id)
        if (personId != you.id) throw Fail(403, "not your upload")
        return c
    }

    /**
     * One PUT of [file]: a query (`bytes *&#47;N` with a sha), a retire (`bytes *&#47;N` without one), a
     * piece (`bytes a-b/N`) or, for `upload-complete`, the end of the call's upload.
     */
    fun put(you: Person, id: String, personId: String, file: String, range: String?, sha: String?, body: ByteArray): Reply {
        party(you, id, personId)
        val key = "$id/$personId/$file"
        if (file == "upload-complete") {
            val open = uploads.filterKeys { it.startsWith("$id/$personId/") }.filterValues { !it.verified }.keys
            if (open.isNotEmpty()) {
                return Reply(409, mapOf("error" to "not verified: " + open.joinToString { it.substringAfterLast('/') }))
            }
            completed.putIfAbsent("$id/$personId", now())
            return Reply(200, mapOf("verified" to true))
        }
        if (file !in FILES) throw Fail(400, "unknown file")
        val m = RANGE.matchEntire(range ?: throw Fail(400, "missing Content-Range")) ?: throw Fail(400, "bad Content-Range")
        val size = m.groupValues[3].toLong()
        if (size > MAX_FILE) throw Fail(413, "too large")
        if (m.groupValues[1].isEmpty() && sha == null) {
            uploads.remove(key)
            return Reply(200, mapOf("offset" to 0L, "have" to emptyList<Any>()))
        }
        var u = uploads[key]?.takeIf { it.size == size } ?: Upload(size).also { uploads[key] = it }
        if (u.verified && sha != null && sha != digest(u)) u = Upload(size).also { uploads[key] = it }
        if (m.groupValues[1].isNotEmpty()) {
            val from = m.groupValues[1].toLong()
            val until = m.groupValues[2].toLong() + 1
            if (from >= until || until > size || body.size.toLong() != until - from) throw Fail(400, "range and body disagree")
            System.arraycopy(body, 0, u.bytes, from.toInt(), body.size)
            u.held = merge(u.held + longArrayOf(from, until))
            u.verified = false
        }
        val whole = u.held.singleOrNull()?.let { it[0] == 0L && it[1] == size } == true || size == 0L
        if (!u.verified && whole && sha != null) {
            if (digest(u) != sha.lowercase()) {
                uploads[key] = Upload(size)
                return Reply(422, mapOf("offset" to 0L, "have" to emptyList<Any>(), "error" to "sha256 does not match"))
            }
            u.verified = true
        }
        val offset = u.held.firstOrNull()?.takeIf { it[0] == 0L }?.get(1) ?: 0L
        val have = u.held.map { listOf(it[0], it[1]) }
        return Reply(200, linkedMapOf("offset" to offset, "verified" to u.verified, "have" to have))
    }

    private fun digest(u: Upload) = sha256(u.bytes)

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun merge(ranges: List<LongArray>): MutableList<LongArray> {
        val out = mutableListOf<LongArray>()
        for (r in ranges.sortedBy { it[0] }) {
            val last = out.lastOrNull()
            if (last != null && r[0] <= last[1]) last[1] = maxOf(last[1], r[1]) else out += r.copyOf()
        }
        return out
    }

    fun archived(you: Person, id: String, personId: String): Map<String, Any?> {
        party(you, id, personId)
        val at = completed["$id/$personId"]
        val held = uploads.keys.any { it.startsWith("$id/$personId/") }
        return linkedMapOf<String, Any?>("archived" to (at != null && held), "gone" to (at != null && !held))
            .apply { at?.let { put("at", iso(it)) } }
    }

    fun pieces(you: Person, id: String): Map<String, Any?> {
        val c = call(you, id)
        return mapOf("callId" to id, "parties" to listOf(c.from, c.to).map { mapOf("personId" to it.id, "you" to (it === you)) })
    }

    fun membership(you: Person, id: String, account: String?): Reply {
        val c = call(you, id, must = false)
        return if (account == c.from.id || account == c.to.id) Reply(200, mapOf("member" to true))
        else Reply(403, mapOf("error" to "not a member"))
    }

    // ── the host's part: what the far phone does ──

    /** The newest call of [p] still going, for the host's answer and end. */
    fun latestCall(p: Person, id: Any?): Call = (id as? String)?.let { call(p, it) }
        ?: calls.values.onEach(::tick).lastOrNull { it.party(p) && !it.terminal } ?: throw Fail(404, "no call")

    /**
     * The far person stops recording in call [id]: a Stop now, as the far phone would send it, placed on
     * the server clock by its clock mapping; at the server itself that mapping has only its floor band.
     */
    fun hostStop(p: Person, id: String) {
        val c = call(p, id)
        val now = now()
        cutoff(p, id, mapOf("at" to now / 1000.0, "seconds" to (now - (c.liveMs ?: now)) / 1000.0, "serverAt" to now / 1000.0,
            "uncertainty" to 0.001, "stopId" to UUID.randomUUID().toString()))
    }

    fun hostCall(c: Call): Map<String, Any?> = linkedMapOf("callId" to c.id, "from" to c.from.id, "to" to c.to.id,
        "state" to c.state, "reason" to c.reason, "ready" to c.ready.toList(), "observed" to c.observed,
        "missedLocal" to c.missedLocal, "cutoffs" to c.cutoffs,
        "uploads" to uploads.filterKeys { it.startsWith("${c.id}/") }.map { (k, u) ->
            mapOf("file" to k.substringAfter('/'), "size" to u.size, "verified" to u.verified) },
        "completed" to completed.keys.filter { it.startsWith("${c.id}/") }.map { it.substringAfter('/') })

    companion object {
        const val MEDIA_URL = "wss://switchboard.example/media"
        const val RING_MS = 60_000L
        const val HOLD_MS = 25_000L
        const val WEB_CODE_MS = 10 * 60_000L
        const val MAX_FILE = 256L * 1024 * 1024
        val TERMINAL = setOf("ended", "cancelled", "failed", "offline", "no_answer", "busy")
        val FILES = setOf("me.mp4", "them-as-heard.mp4", "call.json", "trace.jsonl")
        val RANGE = Regex("""bytes (?:(\d+)-(\d+)|\*)/(\d+)""")
    }
}
