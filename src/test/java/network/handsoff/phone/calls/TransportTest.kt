/*
 * Runs UrlConnectionTransport against a local HTTP server that records each request's URI and two
 * headers. It proves that an address ending in a slash and a path starting with one join to a
 * single slash.
 */
package network.handsoff.phone.calls

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test

/** Every switchboard request: one slash between address and path, and the headers that say what this build knows. */
class TransportTest {
    @Test fun joinsThePathOnceAndSendsTheKnowsAndBuildHeaders() {
        val seen = mutableListOf<String>()
        // Port 0 on loopback lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            seen += "${ex.requestURI} ${ex.requestHeaders.getFirst("X-HON-Knows")} ${ex.requestHeaders.getFirst("X-HON-Build")}"
            // The length of 2 matches the two-byte body written next.
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        try {
            val answer = UrlConnectionTransport().send("http://127.0.0.1:${server.address.port}/", HttpRequest("GET", "/people"))
            assertEquals(HttpResponse(200, "{}"), answer)
            assertEquals(listOf("/people ${UrlConnectionTransport.KNOWS} android 20"), seen)
        } finally {
            server.stop(0)
        }
    }
}
