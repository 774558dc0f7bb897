// Stand-in for the messenger's server, for the tests and the start only (not built into the app):
// the server side of the calls that MiniPushService and NotificationActionReceiver make, in memory,
// on a free 127.0.0.1 port. The `session=<user>` cookie names the user; signing in is not rebuilt.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class MessengerServer {

    data class Message(val from: String, val kind: String, val chatId: String, val fields: Map<String, String>)
    data class Read(val user: String, val kind: String, val chatId: String)

    val messages = CopyOnWriteArrayList<Message>()
    val reads = CopyOnWriteArrayList<Read>()

    private val streams = ConcurrentHashMap<String, CopyOnWriteArrayList<OutputStream>>()
    private val stopped = CountDownLatch(1)
    private val pool = Executors.newCachedThreadPool()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = pool
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }

    val url = "http://127.0.0.1:${http.address.port}"

    fun online(user: String) = streams[user].orEmpty().isNotEmpty()

    fun stop() {
        stopped.countDown()
        http.stop(0)
        pool.shutdownNow()
    }

    /** Writes one raw SSE frame to every open stream of [user]. */
    fun emit(user: String, frame: String) {
        for (out in streams[user].orEmpty()) {
            try {
                out.write(frame.toByteArray(Charsets.UTF_8))
                out.flush()
            } catch (_: Exception) {
                streams[user]?.remove(out)
            }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val user = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(";") }.map { it.trim() }
            .firstOrNull { it.startsWith("session=") }?.removePrefix("session=")
        val path = exchange.requestURI.path
        val parts = path.trim('/').split("/")
        println("stub: ${user ?: "(no session)"} ${exchange.requestMethod} $path")
        if (user.isNullOrBlank()) return answer(exchange, 401)

        if (exchange.requestMethod == "GET" && path == "/api/events") {
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.flush()
            val list = streams.getOrPut(user) { CopyOnWriteArrayList() }
            list.add(exchange.responseBody)
            stopped.await()
            list.remove(exchange.responseBody)
            return
        }
        if (exchange.requestMethod != "POST") return answer(exchange, 404)

        // /api/app/{channels|groups}/{id}/{read|messages}, /api/messages/read/{id}, /api/messages/send
        val (kind, chatId, action) = when {
            parts.size == 5 && parts[1] == "app" && parts[2] in setOf("channels", "groups") ->
                Triple(parts[2].removeSuffix("s"), parts[3], parts[4])
            parts.size == 4 && path.startsWith("/api/messages/read/") -> Triple("message", parts[3], "read")
            path == "/api/messages/send" -> Triple("message", "", "messages")
            else -> return answer(exchange, 404)
        }
        if (action == "read") {
            reads.add(Read(user, kind, chatId))
            println("stub: $user read $kind $chatId")
            return answer(exchange, 200)
        }
        if (action != "messages") return answer(exchange, 404)

        val fields = multipart(exchange)
        val content = fields["content"].orEmpty()
        val target = if (kind == "message") fields["receiver_id"].orEmpty() else chatId
        if (content.isBlank() || target.isBlank()) return answer(exchange, 400)
        messages.add(Message(user, kind, target, fields))
        println("stub: $user -> $kind $target: $content")

        if (kind == "message") {
            emit(target, frame(user, kind, user, content))
        } else {
            for (other in streams.keys) if (other != user) emit(other, frame(target, kind, target, content))
        }
        answer(exchange, 200)
    }

    private fun frame(chatId: String, kind: String, title: String, body: String): String {
        val json = JSONObject().put("type", "message").put("chat_id", chatId)
            .put("kind", kind).put("title", title).put("body", body)
        return "data: $json\n\n"
    }

    private fun answer(exchange: HttpExchange, code: Int) {
        exchange.sendResponseHeaders(code, -1)
    }

    /** Parses a multipart/form-data body into its named fields. */
    private fun multipart(exchange: HttpExchange): Map<String, String> {
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = type.substringAfter("boundary=", "").ifEmpty { return emptyMap() }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return body.split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
            name?.let { it to part.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        }.toMap()
    }

    companion object {
        /** Another user's client: posts a multipart form as [user], returns the response code. */
        fun post(baseUrl: String, user: String, path: String, fields: Map<String, String>): Int {
            val boundary = "stub-boundary"
            val body = fields.entries.joinToString("") { (name, value) ->
                "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
            } + "--$boundary--\r\n"
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Cookie", "session=$user")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            return connection.responseCode.also { connection.disconnect() }
        }
    }
}
