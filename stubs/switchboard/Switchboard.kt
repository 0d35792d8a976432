// Stand-in for the app's own server (the switchboard), for runs and tests: HTTPS on the JDK's server, routes to Board.
package stubs.switchboard

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import network.handsoff.phone.JsonParse
import network.handsoff.phone.MiniJson
import network.handsoff.phone.record.Json

/**
 * Serves the routes the app calls at https://switchboard.example (runs map that name to this
 * machine), plus the host's part under /host/: what the far phone, which a run can't host, does.
 *
 * Start once per JVM with [start]; on its own: `java -cp <kotlin-stdlib>:<app classes>:<classes>
 * -Dhon.switchboard.keystore=switchboard.p12 stubs.switchboard.Switchboard [port]`.
 */
object Switchboard {
    private var server: HttpsServer? = null
    private val board = Board()

    /**
     * Starts serving on [port] of the loopback address the JVM's hosts file gives switchboard.example
     * (127.0.0.1 without one); a second call, here or in another class loader of this JVM, does nothing.
     */
    @Synchronized
    fun start(port: Int = 443, keystore: String = System.getProperty("hon.switchboard.keystore") ?: "switchboard.p12") {
        if (server != null) return
        val host = if (System.getProperty("jdk.net.hosts.file") == null) InetAddress.getLoopbackAddress()
        else InetAddress.getByName("switchboard.example")
        check(host.isLoopbackAddress) { "switchboard.example is $host, not this machine" }
        val ks = KeyStore.getInstance("PKCS12").apply { File(keystore).inputStream().use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        withoutConscrypt { ssl.createSSLEngine() }
        val s = try {
            HttpsServer.create(InetSocketAddress(host, port), 64)
        } catch (e: BindException) {
            // Robolectric loads this object once per sandbox, but the JVM holds one stand-in.
            if (System.getProperty(BOUND) == "$host:$port") return
            throw IllegalStateException("$host:$port is held by another process (a second test JVM?)", e)
        }
        System.setProperty(BOUND, "$host:$port")
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "switchboard").apply { isDaemon = true } }
        s.createContext("/") { ex -> ex.use { serve(it) } }
        s.start()
        server = s
    }

    /**
     * Robolectric puts Conscrypt first among the JVM's providers, and the JDK's TLS server can't
     * set up its signature schemes while it stands there: they are set up once, without it.
     */
    private fun withoutConscrypt(block: () -> Unit) {
        val c = Security.getProvider("Conscrypt") ?: return block()
        val at = Security.getProviders().indexOf(c) + 1
        Security.removeProvider(c.name)
        try { block() } finally { Security.insertProviderAt(c, at) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.getOrNull(0)?.toInt() ?: 443)
        println("switchboard stand-in on https://127.0.0.1:${server!!.address.port}")
        Thread.currentThread().join()
    }

    /** The host's part as a test calls it: POST [body] (GET when null) to https://switchboard.example/host/[path]. */
    fun host(path: String, body: Map<String, Any?>? = null): Any? {
        val port = server?.address?.port?.takeIf { it != 443 }?.let { ":$it" }.orEmpty()
        val conn = URL("https://switchboard.example$port/host/$path").openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(MiniJson.encode(body).toByteArray()) }
        }
        val text = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() }
        check(conn.responseCode == 200) { "host/$path answered ${conn.responseCode} $text" }
        return JsonParse.parse(text)
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            // A '+' in a path segment is itself, not a space.
            val path = ex.requestURI.rawPath.trim('/').split('/').map { decode(it.replace("+", "%2B")) }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val bytes = ex.requestBody.readAllBytes()
            synchronized(board) { route(ex, ex.requestMethod, path, query, bytes) }
        } catch (e: Fail) {
            Reply(e.status, mapOf("error" to e.message))
        } catch (e: Exception) {
            Reply(500, mapOf("error" to e.toString()))
        }
        val out = MiniJson.encode(reply.body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.status, out.size.toLong())
        ex.responseBody.write(out)
    }

    private fun route(ex: HttpExchange, method: String, p: List<String>, q: Map<String, String>, bytes: ByteArray): Reply {
        val b by lazy {
            if (bytes.isEmpty()) emptyMap() else Json.obj(String(bytes)) ?: throw Fail(400, "body is not a JSON object")
        }
        val auth = ex.requestHeaders.getFirst("Authorization")
        val me by lazy { board.personOf(auth) }
        val ok = mapOf<String, Any?>()
        fun r(v: Any?) = Reply(200, v)
        /** Whether this request is [pattern]: a method and a path whose `*` segments match anything. */
        fun m(pattern: String): Boolean {
            val s = pattern.substringAfter(' ').split('/')
            return pattern.substringBefore(' ') == method && s.size == p.size && s.indices.all { s[it] == "*" || s[it] == p[it] }
        }
        val id = p.getOrNull(1).orEmpty()
        return when {
            m("POST pair") -> r(board.pair(b))
            m("POST devices/claim") -> r(board.claim(b))
            m("POST invites/accept") -> r(board.acceptInvite(me, b))
            m("POST invites") -> r(board.invite(me))
            m("GET people") -> r(board.people(me))
            m("POST devices/push") -> { me; board.registerPush(auth, b) }
            m("POST devices/alert") -> { me; r(board.registerAlert(auth, b)) }
            m("GET editions") -> r(board.editions(me))
            m("GET editions/*") -> r(board.edition(me, id))
            m("POST editions/mark-read") -> { board.markRead(me, b); r(ok) }
            m("POST web/lookup") -> { me; r(board.webLookup(b)) }
            m("POST web/approve") -> r(board.webApprove(me, b))
            m("GET web/sessions") -> r(board.webSessions(me))
            m("POST web/sessions/*/revoke") -> { board.revokeWeb(me, p[2]); r(ok) }
            m("POST calls") -> r(board.startCall(me, b))
            m("POST calls/*/ringing") -> { board.ringing(me, id); r(ok) }
            m("POST calls/*/answered") -> { board.answered(me, id, b); r(ok) }
            m("POST calls/*/ready") -> { board.ready(me, id); r(ok) }
            m("POST calls/*/ended") -> { board.ended(me, id, b); r(ok) }
            m("POST calls/*/failed") -> { board.failed(me, id, b); r(ok) }
            m("GET calls/*/events") -> r(board.events(me, id, q["after"].orEmpty()))
            m("GET calls/*/media") -> r(board.media(me, id))
            m("POST calls/*/cutoff") -> r(board.cutoff(me, id, b))
            m("POST calls/*/missed-local") -> r(board.missedLocal(me, id, b))
            m("POST calls/*/observed") -> { board.observed(me, id, b); r(ok) }
            m("GET calls/*/pieces") -> r(board.pieces(me, id))
            m("GET calls/*/membership") -> board.membership(me, id, q["account"])
            m("GET calls/*/uploads/*/archived") -> r(board.archived(me, id, p[3]))
            m("PUT calls/*/uploads/*/*") -> board.put(me, id, p[3], p[4], ex.requestHeaders.getFirst("Content-Range"),
                ex.requestHeaders.getFirst("X-HON-Sha256"), bytes)
            m("GET rings") -> r(board.rings(me))
            m("GET history") -> r(board.history(me))
            m("POST history/clear") -> { board.clearHistory(me); r(ok) }
            m("POST consent") -> r(board.consent(me, b))
            m("GET consent") -> r(board.readConsent(me, q))
            m("GET person-decision") -> r(board.decision(me))
            m("POST person-decision") -> r(board.decide(me, b))
            m("POST support") -> r(board.support(me, bytes))
            m("POST support/unpaired") -> r(board.support(null, bytes))
            else -> if (p[0] == "host") host(method, p, q, b) else throw Fail(404, "no route $method ${p.joinToString("/")}")
        }
    }

    /**
     * The host's part, never called by the app: the test or launcher acting as the far person,
     * named by `person` (an id from POST /host/people).
     */
    private fun host(method: String, p: List<String>, q: Map<String, String>, b: Map<String, Any?>): Reply {
        val who by lazy { board.person(b["person"] ?: q["person"]) }
        val call by lazy { board.latestCall(who, b["call"]) }
        return Reply(200, when ("$method ${p.drop(1).joinToString("/")}") {
            "POST people" -> board.newPerson((b["name"] as? String).orEmpty(), b["archiveOwner"] == true, b["callingHandle"] as? String)
                .let { (person, token) -> board.personMap(person) + ("token" to token) }
            "POST invite" -> board.invite(who)
            "POST accept" -> board.acceptInvite(who, b)
            "POST device-code" -> board.deviceCode(who)
            "POST ring" -> board.startCall(who, b)
            "POST answer" -> call.also {
                board.answered(who, it.id, mapOf("ready" to "will-say"))
                board.ready(who, it.id)
            }.let(board::hostCall)
            "POST end" -> call.also { board.ended(who, it.id, b) }.let(board::hostCall)
            "POST consent" -> board.consent(who, b).also { (b["call"] as? String)?.let { c -> board.hostStop(who, c) } }
            "POST edition" -> board.addEdition(who, b["call"] as? String ?: throw Fail(400, "missing call"),
                b["html"] as? String ?: "<p></p>", b["with"] as? String)
            "POST web-code" -> board.webCode(b)
            "GET pushes" -> board.pushesOf(who)
            "GET call" -> board.hostCall(board.call(null, q["call"] ?: throw Fail(400, "missing call"), must = false))
            else -> throw Fail(404, "no host route")
        })
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private const val BOUND = "hon.switchboard.bound"
    private val PASSWORD = "changeit".toCharArray()
}
