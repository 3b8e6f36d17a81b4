/*
 * Stand-in for the gateway server, a server that commands phones: a plain one on loopback, HTTPS
 * and WSS on one port (okhttp's mockwebserver3), with the self-signed certificate that
 * tools/android-build.sh makes. It issues registration tokens, registers a gateway for a token it
 * issued (any other gets HTTP 401), accepts the socket only with a registered gateway's id and
 * secret, pushes send_sms jobs, answers each sms_status with event_ack and takes event uploads,
 * keeping each eventId once. Run by itself (see README) it prints its address and a provisioning
 * link, then each request and message that it receives, and pushes a job to every connected
 * gateway for each line "<number> <text>" on its standard input.
 */
package gatewayserver

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class GatewayServer(keyStore: File = File("target/gateway-server.p12"), private val log: (String) -> Unit = {}) : Closeable {
    class Gateway(val id: String, val secret: String, val name: String) {
        @Volatile var socket: WebSocket? = null
    }

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    val gateways = ConcurrentHashMap<String, Gateway>()
    /** Every message that the sockets received, in order. */
    val received = LinkedBlockingQueue<JSONObject>()
    /** The uploaded events, in order, each eventId once. */
    val uploads = CopyOnWriteArrayList<JSONObject>()

    init {
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        server.useHttps(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.socketFactory)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                log("${request.method} ${request.target} ${request.body?.utf8().orEmpty()}")
                return when (request.url.encodedPath) {
                    "/v1/gateways/register" -> register(JSONObject(request.body?.utf8() ?: "{}"))
                    "/v1/gateways/events" -> upload(request)
                    "/v1/gateways/ws" -> connect(request)
                    else -> reply(404)
                }
            }
        }
        server.start()
    }

    /** The server's https URL, without a trailing slash. */
    val url: String get() = server.url("/").toString().trimEnd('/')

    /** A new registration token, good for any number of registrations. */
    fun issueToken(): String = secret().also { tokens += it }

    /** Sends [job] to [gatewayId]'s socket; false when that gateway is not connected. */
    fun push(gatewayId: String, job: JSONObject): Boolean = gateways[gatewayId]?.socket?.send(job.toString()) ?: false

    /** Closes [gatewayId]'s socket from the server's side. */
    fun drop(gatewayId: String) {
        gateways[gatewayId]?.socket?.close(1001, "going away")
    }

    /** Closes the sockets, lets both ends see the close (up to 5 s), then stops the server. */
    override fun close() {
        gateways.keys.forEach(::drop)
        for (wait in 1..500) {
            if (gateways.values.all { it.socket == null }) break
            Thread.sleep(10)
        }
        server.close()
    }

    private fun register(body: JSONObject): MockResponse {
        if (body.optString("token") !in tokens) return reply(401)
        val gateway = Gateway("gw-" + UUID.randomUUID(), secret(), body.optString("name"))
        gateways[gateway.id] = gateway
        return reply(200, JSONObject().put("gatewayId", gateway.id).put("secret", gateway.secret)
            .put("wsUrl", url.replaceFirst("https://", "wss://") + "/v1/gateways/ws").put("route", "default"))
    }

    private fun authorized(request: RecordedRequest): Gateway? =
        gateways[request.headers["X-Gateway-Id"]]?.takeIf { request.headers["Authorization"] == "Bearer ${it.secret}" }

    private fun upload(request: RecordedRequest): MockResponse {
        authorized(request) ?: return reply(401)
        val event = JSONObject(request.body?.utf8() ?: "{}")
        if (request.headers["Idempotency-Key"] != event.optString("eventId")) return reply(400)
        synchronized(uploads) {
            if (uploads.none { it.getString("eventId") == event.getString("eventId") }) uploads += event
        }
        return reply(202)
    }

    private fun connect(request: RecordedRequest): MockResponse {
        val gateway = authorized(request) ?: return reply(401)
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                gateway.socket = webSocket
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                log("${gateway.id} < $text")
                val message = JSONObject(text)
                received += message
                if (message.optString("type") == "sms_status") {
                    webSocket.send(JSONObject().put("type", "event_ack").put("eventId", message.getString("eventId")).toString())
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

            private fun gone(webSocket: WebSocket) {
                if (gateway.socket === webSocket) gateway.socket = null
            }
        }).build()
    }

    private fun reply(code: Int, body: JSONObject? = null) =
        MockResponse.Builder().code(code).apply { if (body != null) body(body.toString()) }.build()

    private fun secret() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}

fun main() {
    val server = GatewayServer(log = ::println)
    println("Gateway server stand-in at ${server.url}")
    println("Provisioning link: smsboot://provision?url=${server.url}&token=${server.issueToken()}&name=Phone")
    println("Type \"<number> <text>\" to push an SMS job to each connected gateway.")
    generateSequence(::readLine).map { it.trim().split(' ', limit = 2) }.filter { it.size == 2 }.forEach { (to, text) ->
        if (server.gateways.isEmpty()) println("No gateway has registered yet.")
        for (gateway in server.gateways.values) {
            val job = JSONObject().put("type", "send_sms").put("jobId", UUID.randomUUID().toString()).put("to", to).put("message", text)
            println("${gateway.id} > $job: " + if (server.push(gateway.id, job)) "sent" else "not connected")
        }
    }
    Thread.sleep(Long.MAX_VALUE)
}
