package blue.stan.taken

import android.content.Context
import org.json.JSONArray

/** Persistence over a tiny key/value port; SharedPreferences in production. */
class Store(val kv: KeyValue) {
    var baseUrl: String
        get() = kv.get("baseUrl")?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE
        set(v) { kv.put("baseUrl", v.trim()) }

    var token: String?
        get() = kv.get("token")
        set(v) { kv.put("token", v) }

    var userName: String?
        get() = kv.get("userName")
        set(v) { kv.put("userName", v) }

    var lastSync: Long
        get() = kv.get("lastSync")?.toLongOrNull() ?: 0L
        set(v) { kv.put("lastSync", v.toString()) }

    var lastError: String?
        get() = kv.get("lastError")
        set(v) { kv.put("lastError", v) }

    var lastTick: String?
        get() = kv.get("lastTick")
        set(v) { kv.put("lastTick", v) }

    val queue: OpQueue get() = OpQueue(kv)

    fun cache(): JSONArray =
        try { JSONArray(kv.get("cache") ?: "[]") } catch (e: Throwable) { JSONArray() }

    fun setCache(a: JSONArray) = kv.put("cache", a.toString())

    fun tasks(): List<Task> = Json.tasks(cache())

    /** Re-applies the pending ops onto the cached snapshot. */
    fun reapplyQueue() = setCache(Json.merge(cache(), queue.all()))

    /**
     * Returns the id and title recorded in [lastTick] while its timestamp
     * lies at most [windowMs] before [now], or null otherwise.
     */
    fun recentTick(now: Long, windowMs: Long = UNDO_WINDOW_MS): Pair<String, String>? {
        val recorded = lastTick ?: return null
        val parts = recorded.split(TICK_SEP)
        if (parts.size != 3) return null
        val confirmedAt = parts[2].toLongOrNull() ?: return null
        if (now - confirmedAt !in 0..windowMs) return null
        return parts[0] to parts[1]
    }

    companion object {
        const val DEFAULT_BASE = "https://app.example"

        /** Separates the id, title and time of a tick in [lastTick]. */
        const val TICK_SEP = "\n"

        /** Grace period in which a tick can still be taken back. */
        const val UNDO_WINDOW_MS = 5 * 60 * 1000L

        fun of(ctx: Context): Store {
            val sp = ctx.applicationContext.getSharedPreferences("taken", Context.MODE_PRIVATE)
            return Store(object : KeyValue {
                override fun get(key: String) = sp.getString(key, null)
                override fun put(key: String, value: String?) {
                    val e = sp.edit()
                    if (value == null) e.remove(key) else e.putString(key, value)
                    e.commit()
                }
            })
        }
    }
}
