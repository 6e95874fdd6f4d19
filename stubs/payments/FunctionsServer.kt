// Stand-in for the payment functions endpoint (the app's fixed functions host), served on
// 127.0.0.1 with the JDK's HTTP server. It is billing, so it answers unpaid: nothing here marks a
// user paid. POST /api/create-checkout answers {"url": ...} with a local checkout address;
// POST /api/auth/qr/init opens a TV sign-in session in tv_qr_codes; POST /api/auth/qr/consume/{id}
// closes it. Point the app at it with System property allieplus.functions.host = [url].
package payments

import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID

class FunctionsServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/create-checkout") { exchange ->
            val body = runCatching { JSONObject(exchange.requestBody.reader().readText()) }.getOrNull()
            val uid = body?.optString("uid").orEmpty()
            val plan = body?.optString("plan").orEmpty()
            if (exchange.requestMethod != "POST" || uid.isBlank() || plan !in setOf("monthly", "semiannual", "annual")) {
                reply(exchange, 400, JSONObject().put("error", "uid y plan válidos son obligatorios"))
            } else {
                val session = UUID.randomUUID().toString()
                reply(exchange, 200, JSONObject().put("url", "$url/checkout/$session?plan=$plan"))
            }
        }
        server.createContext("/api/auth/qr/init") { exchange ->
            val session = UUID.randomUUID().toString().take(8).uppercase()
            FirebaseFirestore.getInstance().collection("tv_qr_codes").document(session).set(mapOf("status" to "pending"))
            reply(exchange, 200, JSONObject().put("sessionId", session).put("qrUrl", "$url/link?session=$session"))
        }
        server.createContext("/api/auth/qr/consume/") { exchange ->
            val session = exchange.requestURI.path.substringAfterLast('/')
            FirebaseFirestore.getInstance().collection("tv_qr_codes").document(session).delete()
            reply(exchange, 204, null)
        }
        server.start()
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject?) {
        val bytes = json?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
    }
}
