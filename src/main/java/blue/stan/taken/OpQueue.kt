package blue.stan.taken

import java.io.IOException
import org.json.JSONArray

/** Eén slot voor alle lees- en schrijfacties op de wachtrij. */
private val QUEUE_LOCK = Any()

/**
 * De wachtrij met openstaande wijzigingen, als JSON bewaard in [kv] onder [key].
 */
class OpQueue(private val kv: KeyValue, private val key: String = "queue") {

    fun all(): List<Op> = synchronized(QUEUE_LOCK) { read() }
    fun size(): Int = all().size

    // Every change is a read-modify-write of the whole stored list under the shared lock, so
    // concurrent adds are not lost.
    fun add(op: Op) = synchronized(QUEUE_LOCK) { write(read() + op) }
    // This drops every equal op, not just the first one.
    fun remove(op: Op) = synchronized(QUEUE_LOCK) { write(read().filter { it != op }) }

    /**
     * Staat dezelfde Done (zelfde taak en opId) nog in de wachtrij, dan wordt die
     * geschrapt en is het resultaat `true`. Anders komt er een Undo bij en is het
     * resultaat `false`.
     */
    fun undoTick(taskId: String, opId: String): Boolean = synchronized(QUEUE_LOCK) {
        val ops = read()
        val wanted = Op.Done(taskId, opId)
        if (ops.contains(wanted)) {
            write(ops.filter { it != wanted })
            true
        } else {
            write(ops + Op.Undo(taskId, opId))
            false
        }
    }

    /** Werkt de wachtrij af. Stopt bij een auth-, netwerk- of serverfout (retry later). */
    fun flush(api: Api): FlushResult {
        // This loops over a snapshot, so ops added during a flush wait for the next one. An op
        // leaves the queue only after the server accepted it, so a failure keeps it and everything
        // after it in order.
        for (op in all()) {
            try {
                when (op) {
                    is Op.Create -> api.create(op.title, op.clientId)
                    is Op.Done -> api.done(op.taskId, op.opId)
                    is Op.Undo -> api.undo(op.taskId, op.opId)
                }
                remove(op)
            } catch (e: ApiException) {
                if (e.code == 401) return FlushResult.AUTH
                if (e.code == 429 || e.code >= 500) return FlushResult.RETRY
                // Any other status, such as 400 or 404, drops the op for good.
                remove(op) // klant-fout: opruimen zodat een kapotte op de wachtrij niet blokkeert
            } catch (_: IOException) {
                return FlushResult.RETRY // offline / timeout
            }
        }
        return FlushResult.OK
    }

    private fun read(): List<Op> {
        val raw = kv.get(key) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<Op>()
            for (i in 0 until arr.length()) {
                // Eén kapot item moet de rest van de wachtrij niet blokkeren.
                arr.optJSONObject(i)?.let { o -> runCatching { Op.fromJson(o) }.getOrNull()?.let(out::add) }
            }
            out
        } catch (_: Exception) {
            // The next write overwrites the unreadable value with the new list.
            emptyList() // onleesbare opslag: lege wachtrij
        }
    }

    private fun write(ops: List<Op>) {
        val a = JSONArray()
        ops.forEach { a.put(it.toJson()) }
        kv.put(key, a.toString())
    }
}
