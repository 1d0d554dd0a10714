package blue.stan.taken

import org.json.JSONArray
import org.json.JSONObject

// JSON <-> model, and the local view merge (server rows + unsynced queue ops).
object Json {
    fun task(o: JSONObject): Task {
        return Task(
            id = o.getString("id"),
            title = o.str("title").orEmpty(),
            owner = o.str("owner").orEmpty(),
            recurrenceLabel = o.optJSONObject("recurrence")?.str("label"),
            dueLabel = o.str("dueLabel"),
            overdue = o.optBoolean("overdue", false),
            pending = o.optBoolean("pending", false),
        )
    }

    fun tasksArray(body: JSONObject): JSONArray = body.optJSONArray("tasks") ?: JSONArray()

    /**
     * Entries that are not objects or fail to parse, such as ones missing an id, are dropped.
     */
    fun tasks(arr: JSONArray): List<Task> = (0 until arr.length()).mapNotNull {
        arr.optJSONObject(it)?.runCatching { task(this) }?.getOrNull()
    }

    /**
     * Placeholder row whose id is the clientId, so merge can match it against server ids.
     */
    fun pendingTask(clientId: String, title: String): JSONObject =
        JSONObject()
            .put("id", clientId)
            .put("title", title)
            .put("owner", "")
            .put("pending", true)

    /**
     * Server rows minus tasks completed locally, with queued creates shown first (pending).
     * Tasks you just completed stay hidden until the queue drains; once synced the server
     * stops listing them.
     */
    fun merge(server: JSONArray, queue: List<Op>): JSONArray {
        // A queued Done hides its task even while the server still lists it.
        val locallyDone = queue.filterIsInstance<Op.Done>().map { it.taskId }.toSet()
        val serverIds = (0 until server.length())
            .mapNotNull { server.optJSONObject(it)?.str("id") }
            .toSet()

        val out = JSONArray()
        // Creates the server already lists under their clientId are skipped to avoid duplicates.
        // Creates that were completed locally are skipped too.
        queue.filterIsInstance<Op.Create>()
            .filter { it.clientId !in serverIds && it.clientId !in locallyDone }
            .reversed() // newest first
            .forEach { out.put(pendingTask(it.clientId, it.title)) }

        for (i in 0 until server.length()) {
            val t = server.optJSONObject(i) ?: continue
            if (t.str("id") in locallyDone) continue
            out.put(t)
        }
        return out
    }
}
