/*
 * Checks Api error handling, queue flushing, the merge of cache and queue, SyncEngine outcomes and
 * QuickAddActivity's text helpers without a network. api() builds an Api on a Transport that
 * records each call in sent as method and path. That Transport answers from a lambda and throws
 * IOException when the lambda returns null.
 */
package blue.stan.taken

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules and error paths that the jobs rest on, through a scripted transport. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The tests share the app's Store, so each case resets the queue through store.kv before
     * adding ops.
     */
    private val store = Store.of(app)
    private val sent = mutableListOf<String>()

    /** Answers each request with [reply] for its method and path; null means offline. */
    private fun api(token: String? = "t", reply: (String) -> HttpResponse?) = Api("http://h/", token, object : Transport {
        override fun send(method: String, url: String, headers: Map<String, String>, body: String?): HttpResponse {
            val call = "$method ${url.removePrefix("http://h")}"
            sent += call
            return reply(call) ?: throw IOException("offline")
        }
    })

    private fun ok(body: String = "{}") = HttpResponse(200, body)

    @Test fun apiErrors() {
        // A JSON error field becomes the message, a non-JSON error body gives "request failed",
        // and a 200 with a non-JSON body gives "invalid JSON".
        assertEquals("HTTP 404: weg", assertThrows(ApiException::class.java) { api { HttpResponse(404, """{"error":"weg"}""") }.me() }.message)
        val e = assertThrows(ApiException::class.java) { api { HttpResponse(502, "<html>") }.me() }
        assertEquals(502, e.code)
        assertEquals("HTTP 502: request failed", e.message)
        assertEquals("HTTP 200: invalid JSON", assertThrows(ApiException::class.java) { api { ok("<html>") }.openTasksRaw() }.message)
        // An empty object as the token reply throws JSONException rather than ApiException.
        assertThrows(JSONException::class.java) { api(null) { ok() }.createTokenWithCookie("taken_session=x", "toestel") }
        // A null name falls back to the user id.
        assertEquals(Me("u1", "u1"), api { ok("""{"user":{"id":"u1","name":null}}""") }.me())
        assertEquals(listOf("GET /api/v1/me"), sent.take(1))
    }

    @Test fun flushStopsOnAuthAndRetryAndDropsOtherClientErrors() {
        val ops = listOf(Op.Create("c1", "a"), Op.Done("t1", "o1"), Op.Undo("t1", "o2"))
        // In each round the Create is sent, the Done fails and flush stops, leaving Done and Undo
        // queued. A 401 gives AUTH, while 429, 503 and offline give RETRY.
        for ((code, expected) in listOf(401 to FlushResult.AUTH, 429 to FlushResult.RETRY, 503 to FlushResult.RETRY, null to FlushResult.RETRY)) {
            store.kv.put("queue", null)
            ops.forEach(store.queue::add)
            assertEquals("$code", expected, store.queue.flush(api { if (it.endsWith("/done")) code?.let { c -> HttpResponse(c, "") } else ok() }))
            assertEquals("$code", ops.drop(1), store.queue.all())
        }
        sent.clear()
        // A 404 on done drops that op and flush goes on. Only done and undo are sent, because the
        // loop's last round already sent the Create.
        assertEquals(FlushResult.OK, store.queue.flush(api { if (it.endsWith("/done")) HttpResponse(404, "") else ok() }))
        assertEquals(listOf("POST /api/v1/tasks/t1/done", "POST /api/v1/tasks/t1/undo"), sent)
        assertEquals(emptyList<Op>(), store.queue.all())
    }

    @Test fun mergeHidesDoneAndShowsUnsentCreatesFirst() {
        val server = JSONArray("""[{"id":"a"},{"id":"b"},{"id":"c1"}]""")
        // Expected order: unsent creates, newest first (c4, c2), then the server tasks. c3 and b
        // are hidden by their Done ops, and c1 shows once, in its server place, not pending.
        val queue = listOf(Op.Create("c1", "x"), Op.Create("c2", "y"), Op.Create("c3", "z"), Op.Create("c4", "w"), Op.Done("b", "o"), Op.Done("c3", "o"))
        val merged = Json.tasks(Json.merge(server, queue))
        assertEquals(listOf("c4", "c2", "a", "c1"), merged.map { it.id })
        assertEquals(listOf(true, true, false, false), merged.map { it.pending })
    }

    @Test fun syncEngineOutcomes() {
        val tasks = ok("""{"tasks":[{"id":"t1","title":"Melk"}]}""")
        // run() resets the queue, lastError and cache, queues one Done for t1 and uses a clock
        // fixed at 42.
        fun run(api: Api?): SyncResult {
            store.kv.put("queue", null)
            store.lastError = "oud"
            store.setCache(JSONArray("""[{"id":"t1","title":"Melk"}]"""))
            store.queue.add(Op.Done("t1", "o1"))
            return SyncEngine(store, api) { 42L }.run()
        }
        assertEquals(SyncResult.OK, run(api { if (it.startsWith("GET")) tasks else ok() }))
        assertNull(store.lastError)
        assertEquals(42L, store.lastSync)
        // After a failed send the Done stays queued, so t1 stays hidden in tasks().
        assertEquals(SyncResult.RETRY, run(api { if (it.startsWith("GET")) tasks else HttpResponse(500, "") }))
        assertEquals("versturen mislukt", store.lastError)
        assertEquals(emptyList<Task>(), store.tasks())
        // A 401 on either the send or the pull gives AUTH.
        assertEquals(SyncResult.AUTH, run(api { HttpResponse(401, "") }))
        assertEquals("koppeling verlopen", store.lastError)
        assertEquals(SyncResult.AUTH, run(api { if (it.startsWith("GET")) HttpResponse(401, "") else ok() }))
        assertEquals(SyncResult.RETRY, run(api { if (it.startsWith("GET")) HttpResponse(503, "") else ok() }))
        assertEquals("server: 503", store.lastError)
        // Offline gives RETRY with the offline message; without an Api the run is UNPAIRED.
        assertEquals(SyncResult.RETRY, run(api { null }))
        assertEquals("offline", store.lastError)
        assertEquals(emptyList<Task>(), store.tasks())
        assertEquals(SyncResult.UNPAIRED, run(null))
        assertEquals(emptyList<Task>(), store.tasks())
    }

    @Test fun cleanAndShareLine() {
        // clean folds whitespace runs to one space, trims the ends and caps the result at 500
        // characters. shareLine drops a part that the other already contains, joins the rest with
        // a space, caps the result at 500 and returns null when both parts are blank.
        assertEquals("a b", QuickAddActivity.clean(" a\n\tb  "))
        assertEquals(500, QuickAddActivity.clean("x".repeat(600)).length)
        assertEquals("Melk kopen", QuickAddActivity.shareLine("Melk", "Melk  kopen"))
        assertEquals("Melk kopen", QuickAddActivity.shareLine("Melk kopen", "Melk"))
        assertEquals("Melk Brood", QuickAddActivity.shareLine("Melk", "Brood"))
        assertEquals("Brood", QuickAddActivity.shareLine(" ", "Brood"))
        assertNull(QuickAddActivity.shareLine(null, "  "))
        assertEquals(500, QuickAddActivity.shareLine("a".repeat(500), "b".repeat(500))!!.length)
    }
}
