package blue.stan.taken

import org.json.JSONArray
import org.json.JSONObject

// Thin client for the /api/v1 surface. Transport is injected.
class Api(baseUrl: String, private val token: String?, private val http: Transport = UrlTransport) {

    /**
     * Trailing slashes are stripped so that base + "/api/..." never has a double slash.
     */
    val base = baseUrl.trim().trimEnd('/')

    fun me(): Me {
        val u = call("GET", "/api/v1/me").getJSONObject("user")
        // Uses the id as the display name when name is missing or JSON null.
        return Me(u.getString("id"), u.str("name") ?: u.getString("id"))
    }

    fun openTasksRaw(): JSONArray = Json.tasksArray(call("GET", "/api/v1/tasks?view=open&owner=me,samen"))

    // The client never sends an owner.
    fun create(title: String, clientId: String): JSONObject =
        call("POST", "/api/v1/tasks", JSONObject().put("title", title).put("clientId", clientId))

    fun done(taskId: String, opId: String): JSONObject =
        call("POST", "/api/v1/tasks/${enc(taskId)}/done", JSONObject().put("opId", opId))

    fun undo(taskId: String, opId: String): JSONObject =
        call("POST", "/api/v1/tasks/${enc(taskId)}/undo", JSONObject().put("opId", opId))

    // Creates an API token from a cookie session, sending the base URL's Origin.
    // Returns the raw token.
    fun createTokenWithCookie(cookie: String, name: String): String {
        // The token name is cut to 60 characters before sending.
        val b = parse(
            http.send(
                "POST", "$base/api/v1/tokens",
                mapOf(
                    "Cookie" to cookie,
                    "Origin" to origin(base),
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                ),
                JSONObject().put("name", name.take(60)).toString(),
            ),
        )
        // Throws if the success body has no token.
        return b.getString("token")
    }

    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val headers = buildMap {
            put("Accept", "application/json")
            if (token != null) put("Authorization", "Bearer $token")
            if (body != null) put("Content-Type", "application/json")
        }
        return parse(http.send(method, base + path, headers, body?.toString()))
    }

    private fun parse(r: HttpResponse): JSONObject {
        // Non-JSON body is only fatal on the success path; on errors it falls back to a generic message.
        val json = runCatching { if (r.body.isBlank()) JSONObject() else JSONObject(r.body) }.getOrNull()
        // Any non-2xx status throws. The server's "error" field is used as the message when
        // present.
        if (r.code !in 200..299) throw ApiException(r.code, json?.str("error") ?: "request failed")
        return json ?: throw ApiException(r.code, "invalid JSON")
    }

    companion object {
        /**
         * URLEncoder does form encoding and turns spaces into '+', so '+' is rewritten for use in
         * a path: "a b" becomes "a%20b".
         */
        fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        // Origin = scheme://host[:port] of the base URL.
        fun origin(base: String): String {
            val u = java.net.URL(base)
            return u.protocol + "://" + u.host + if (u.port != -1) ":" + u.port else ""
        }
    }
}
