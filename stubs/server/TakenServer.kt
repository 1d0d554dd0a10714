// Stand-in for the to-do server that the app talks to: a plain web page with a login that sets the
// taken_session cookie, and the /api/v1 calls that the app makes, all in memory on the JDK's
// built-in HTTP server. Not the real server. Run: TakenServer <port>; tests start it on a free
// loopback port.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TakenServer(port: Int = 0) {
    private class Task(val id: String, val title: String, val owner: String, val dueLabel: String?, val recurrence: String?, val overdue: Boolean) {
        var done = false
    }

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val sessions = HashMap<String, String>() // cookie value -> user
    private val tokens = HashMap<String, String>() // token -> user
    private val tasks = LinkedHashMap<String, Task>()

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex -> synchronized(this) { runCatching { handle(ex) }.onFailure { send(ex, 500, JSONObject().put("error", it.toString())) } }; ex.close() }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        when {
            path == "/" -> page(ex, 200, sessionUser(ex)?.let { "Ingelogd als $it" } ?: LOGIN_FORM)
            path == "/login" && method == "POST" -> {
                val user = form(ex.requestBody.readBytes().decodeToString())["user"].orEmpty().trim()
                if (user.isEmpty()) return page(ex, 400, LOGIN_FORM)
                val session = UUID.randomUUID().toString()
                sessions[session] = user
                ex.responseHeaders.add("Set-Cookie", "taken_session=$session; Path=/; HttpOnly")
                page(ex, 200, "Ingelogd als $user")
            }
            path == "/api/v1/tokens" && method == "POST" -> {
                val user = sessionUser(ex) ?: return error(ex, 401, "not logged in")
                if (ex.requestHeaders.getFirst("Origin") != "http://" + ex.requestHeaders.getFirst("Host")) return error(ex, 403, "bad origin")
                val token = UUID.randomUUID().toString()
                tokens[token] = user
                send(ex, 200, JSONObject().put("token", token))
            }
            path.startsWith("/api/v1/") -> {
                val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
                val user = tokens[auth.removePrefix("Bearer ")] ?: return error(ex, 401, "unauthorized")
                api(ex, method, path.removePrefix("/api/v1/").split("/"), user)
            }
            else -> error(ex, 404, "not found")
        }
    }

    private fun api(ex: HttpExchange, method: String, p: List<String>, user: String) {
        when {
            p == listOf("me") && method == "GET" -> send(ex, 200, JSONObject().put("user", JSONObject().put("id", user).put("name", user)))
            p == listOf("tasks") && method == "GET" -> {
                val q = form(ex.requestURI.rawQuery.orEmpty())
                val owners = q["owner"]?.split(",")?.map { if (it == "me") user else it }
                val list = tasks.values.filter { (q["view"] != "open" || !it.done) && (owners == null || it.owner in owners) }
                send(ex, 200, JSONObject().put("tasks", JSONArray(list.map(::json))))
            }
            p == listOf("tasks") && method == "POST" -> {
                val b = body(ex)
                val title = b.optString("title").trim()
                if (title.isEmpty()) return error(ex, 400, "title required")
                val id = b.optString("clientId").ifEmpty { UUID.randomUUID().toString() }
                val t = tasks.getOrPut(id) {
                    Task(id, title, b.optString("owner").ifEmpty { user }, b.optString("dueLabel").ifEmpty { null },
                        b.optJSONObject("recurrence")?.optString("label"), b.optBoolean("overdue"))
                }
                send(ex, 201, JSONObject().put("task", json(t)))
            }
            p.size == 3 && p[0] == "tasks" && p[2] in setOf("done", "undo") && method == "POST" -> {
                val t = tasks[URLDecoder.decode(p[1], "UTF-8")] ?: return error(ex, 404, "not found")
                t.done = p[2] == "done"
                send(ex, 200, JSONObject().put("task", json(t)))
            }
            else -> error(ex, 404, "not found")
        }
    }

    private fun json(t: Task) = JSONObject().put("id", t.id).put("title", t.title).put("owner", t.owner)
        .put("dueLabel", t.dueLabel).put("overdue", t.overdue)
        .put("recurrence", t.recurrence?.let { JSONObject().put("label", it) })

    private fun sessionUser(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("taken_session=") }?.let { sessions[it.removePrefix("taken_session=")] }

    private fun body(ex: HttpExchange) = ex.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    private fun form(s: String): Map<String, String> = s.split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun error(ex: HttpExchange, code: Int, msg: String) = send(ex, code, JSONObject().put("error", msg))

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) = reply(ex, code, "application/json", body.toString())

    private fun page(ex: HttpExchange, code: Int, content: String) =
        reply(ex, code, "text/html; charset=utf-8", "<!doctype html><title>Taken</title><h1>Taken (stand-in)</h1>$content")

    private fun reply(ex: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        private const val LOGIN_FORM = "<form method=post action=/login><input name=user><button>Inloggen</button></form>"

        @JvmStatic
        fun main(args: Array<String>) {
            val s = TakenServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("TakenServer on ${s.url}")
        }
    }
}
