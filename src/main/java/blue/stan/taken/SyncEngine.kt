package blue.stan.taken

import java.io.IOException

/**
 * Flushes the queued ops, then pulls the open tasks into the cache with the
 * still-queued ops merged on top.
 * Unpaired: no fetch, but queued work is re-applied to the cache.
 */
class SyncEngine(private val store: Store, private val api: Api?, private val now: () -> Long = System::currentTimeMillis) {

    fun run(): SyncResult {
        val api = api ?: run { store.reapplyQueue(); return SyncResult.UNPAIRED }
        val queue = store.queue
        val flush = queue.flush(api)
        if (flush == FlushResult.AUTH) return fail(SyncResult.AUTH, "koppeling verlopen")
        return try {
            val server = api.openTasksRaw()
            store.setCache(Json.merge(server, queue.all()))
            store.lastSync = now()
            if (flush == FlushResult.RETRY) fail(SyncResult.RETRY, "versturen mislukt")
            else { store.lastError = null; SyncResult.OK }
        } catch (e: ApiException) {
            if (e.code == 401) fail(SyncResult.AUTH, "koppeling verlopen")
            else fail(SyncResult.RETRY, "server: ${e.code}")
        } catch (e: IOException) {
            store.reapplyQueue()
            fail(SyncResult.RETRY, "offline")
        }
    }

    private fun fail(r: SyncResult, msg: String): SyncResult {
        store.lastError = msg
        return r
    }
}
