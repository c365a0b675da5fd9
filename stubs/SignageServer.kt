// A stand-in for the signage server, which can't be had here: a small working replacement of the
// three player endpoints that PlayerApi calls, plus the operator's approve, reject and revoke,
// kept in memory. Run by itself it reads those operator commands from its console; tests call them.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class SignageServer(
    private val port: Int,
    private val requestTtlSeconds: Long = 600,
    private val pollIntervalSeconds: Int = 3,
    @Volatile var heartbeatIntervalSeconds: Int = 30,
) {
    class PairingRequest(val id: String, val code: String, val secret: String, val fields: JSONObject) {
        val createdAt = System.currentTimeMillis()
        var status = "pending"
        var device: Device? = null
        var tokenHandedOut = false
    }

    class Device(val id: String, val name: String, val token: String) {
        var revoked = false
    }

    /** Each request that came in: its path and the fields the player sent. */
    val requests = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val pairingRequests = CopyOnWriteArrayList<PairingRequest>()
    private val devices = mutableListOf<Device>()
    private var http: HttpServer? = null

    fun start(): SignageServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/api/v1/player/") { exchange ->
                try { handle(exchange) } finally { exchange.close() }
            }
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0)
    }

    @Synchronized
    fun approve(code: String, deviceName: String): Device? {
        val request = pending(code) ?: return null
        request.status = "approved"
        return Device("device-${devices.size + 1}", deviceName, UUID.randomUUID().toString())
            .also { devices += it; request.device = it }
    }

    @Synchronized
    fun reject(code: String): Boolean {
        val request = pending(code) ?: return false
        request.status = "rejected"
        return true
    }

    @Synchronized
    fun revoke(deviceId: String): Boolean {
        val device = devices.find { it.id == deviceId && !it.revoked } ?: return false
        device.revoked = true
        return true
    }

    private fun pending(code: String) =
        pairingRequests.find { it.code.equals(code, ignoreCase = true) && it.status == "pending" && !expired(it) }

    private fun expired(request: PairingRequest) =
        System.currentTimeMillis() - request.createdAt > requestTtlSeconds * 1000

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" })
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        println("${exchange.requestMethod} $path $body")
        requests += path to body
        val (status, reply) = synchronized(this) {
            when {
                exchange.requestMethod != "POST" -> 405 to null
                path == "/api/v1/player/pairing-requests" -> createPairingRequest(body)
                path == "/api/v1/player/heartbeat" -> heartbeat(token)
                path.startsWith("/api/v1/player/pairing-requests/") && path.endsWith("/poll") ->
                    poll(path.removePrefix("/api/v1/player/pairing-requests/").removeSuffix("/poll"), body)
                else -> 404 to null
            }
        }
        val bytes = (reply ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun createPairingRequest(body: JSONObject): Pair<Int, JSONObject> {
        var code: String
        do {
            code = (1..6).map { CODE_ALPHABET.random() }.joinToString("")
        } while (pairingRequests.any { it.code == code })
        val request = PairingRequest(UUID.randomUUID().toString(), code, UUID.randomUUID().toString(), body)
        pairingRequests += request
        println("  pairing code $code for ${body.optString("deviceName")}")
        return 201 to JSONObject()
            .put("id", request.id)
            .put("pairingCode", code)
            .put("pollSecret", request.secret)
            .put("pollIntervalSeconds", pollIntervalSeconds)
    }

    private fun poll(id: String, body: JSONObject): Pair<Int, JSONObject?> {
        val request = pairingRequests.find { it.id == id } ?: return 404 to null
        if (body.optString("secret") != request.secret) return 403 to null
        val reply = JSONObject()
        val device = request.device
        when {
            device != null -> {
                reply.put("status", "approved").put("deviceId", device.id)
                // The token is handed out once, on the first poll after approval.
                if (!request.tokenHandedOut) {
                    request.tokenHandedOut = true
                    reply.put("deviceToken", device.token)
                        .put("deviceTokenIssued", true)
                        .put("heartbeatIntervalSeconds", heartbeatIntervalSeconds)
                }
            }
            request.status == "rejected" -> reply.put("status", "rejected")
            expired(request) -> reply.put("status", "expired")
            else -> reply.put("status", "pending")
        }
        return 200 to reply
    }

    private fun heartbeat(token: String?): Pair<Int, JSONObject?> {
        val device = devices.find { it.token == token && !it.revoked } ?: return 401 to null
        println("  heartbeat from ${device.id} (${device.name})")
        return 200 to JSONObject()
            .put("deviceName", device.name)
            .put("heartbeatIntervalSeconds", heartbeatIntervalSeconds)
    }

    private companion object {
        const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}

/** Usage: SignageServer PORT [REQUEST_TTL_SECONDS]; then approve, reject and revoke are typed on the console. */
fun main(args: Array<String>) {
    val port = args[0].toInt()
    val server = SignageServer(port, requestTtlSeconds = args.getOrNull(1)?.toLong() ?: 600).start()
    val usage = "Commands: approve CODE NAME | reject CODE | revoke DEVICE_ID"
    println("Stand-in signage server on http://127.0.0.1:$port\n$usage")
    while (true) {
        val words = (readLine() ?: break).trim().split(Regex("\\s+"), limit = 3)
        val arg = words.getOrElse(1) { "" }
        println(
            when (words[0]) {
                "approve" -> server.approve(arg, words.getOrElse(2) { "Screen" })
                    ?.let { "approved: device ${it.id}, \"${it.name}\"" } ?: "no pending request with that code"
                "reject" -> if (server.reject(arg)) "rejected" else "no pending request with that code"
                "revoke" -> if (server.revoke(arg)) "revoked" else "no such device"
                else -> usage
            },
        )
    }
    server.stop()
}
