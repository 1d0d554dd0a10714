/*
 * Runs end-to-end checks of the app's screens and background sync against the TakenServer that
 * ServerTest starts, each test from its own start. Activities are built and driven through their
 * views, and the WebView through its shadow and its client. Results are read back from the Store,
 * toasts and the server's API. Sync runs on other threads, so outcomes are awaited with waitFor,
 * which also idles the main looper.
 */
package blue.stan.taken

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1 to 9, each from its own start against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : ServerTest() {
    /**
     * Takes the first child of the content view's first child, so it depends on how MainActivity
     * nests its WebView.
     */
    private fun web(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /**
     * A minimal main-frame GET request, just enough to ask shouldOverrideUrlLoading about a chosen
     * URL.
     */
    private fun req(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun webShellLoadsKeepsLinksAndSyncs() {
        val token = pair()
        Api(server.url, token).create("Melk", "t1")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val w = shadowOf(web(c.get()))
        // The shell loads the server root, which is the base URL plus a slash.
        assertEquals(server.url + "/", w.lastLoadedUrl)
        // Resuming starts a sync, which pulls the task that Api created before the activity
        // started.
        waitFor("periodic sync on resume") { store.tasks().map { it.id } == listOf("t1") }

        // A page on the server stays in the WebView and returns false; an outside link returns
        // true and starts an activity that views that URL.
        assertFalse(w.webViewClient.shouldOverrideUrlLoading(web(c.get()), req(server.url + "/lijst")))
        assertTrue(w.webViewClient.shouldOverrideUrlLoading(web(c.get()), req("https://elders.example/")))
        assertEquals(Uri.parse("https://elders.example/"), shadowOf(c.get()).nextStartedActivity.data)
        // With history to return to, Back goes back in the WebView, and the test counts that one
        // call.
        w.setCanGoBack(true)
        @Suppress("DEPRECATION") c.get().onBackPressed()
        assertEquals(1, w.goBackInvocations)

        // The queued Done for t1 is sent when the activity pauses, and the pull afterwards finds
        // no open tasks.
        store.queue.add(Op.Done("t1", "o1"))
        c.pause()
        waitFor("sync on pause") { store.queue.size() == 0 && store.tasks().isEmpty() }
        w.pushEntryToHistory(server.url + "/")
        // r is a second activity recreated from c's saved state. After baseUrl changes, both
        // resumed activities are expected to load the new base rather than the saved history.
        val r = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle().also { c.saveInstanceState(it) })
        r.pause()
        store.baseUrl = "https://elders.example"
        c.resume()
        r.resume()
        assertEquals("https://elders.example/", w.lastLoadedUrl)
        assertEquals("recreated from saved state", "https://elders.example/", shadowOf(web(r.get())).lastLoadedUrl)
    }

    @Test fun pairsAfterWebLoginOnly() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cookies = CookieManager.getInstance()
        cookies.setCookie(server.url, "taal=nl")
        shadowOf(web(a)).webViewClient.onPageFinished(web(a), server.url + "/")
        // A cookie that is not a login must not pair; the sleep gives a pairing attempt time to
        // happen before the token is checked.
        Thread.sleep(200)
        assertNull(store.token)

        // With the session cookie from a login, the next page finish pairs as karli, and the
        // stored token is then checked against /me.
        cookies.setCookie(server.url, login("karli"))
        shadowOf(web(a)).webViewClient.onPageFinished(web(a), server.url + "/")
        waitFor("paired toast") { toast() == app.getString(R.string.paired_as, "karli") }
        assertEquals("karli", store.userName)
        assertEquals("karli", Api(server.url, store.token).me().name)
    }

    @Test fun settingsChecksAndSavesServerUrl() {
        pair()
        val a = settings()
        val url = a.findViewById<EditText>(R.id.base_url)
        // Each bad URL must be refused with the bad_url toast and leave baseUrl unchanged: a wrong
        // scheme, a trailing slash, a path, a space and no scheme.
        for (bad in listOf("ftp://host", "http://host/", "http://host/pad", "http:// host", "host")) {
            url.setText(bad); a.click(R.id.save_base)
            assertEquals(bad, app.getString(R.string.bad_url), toast())
        }
        assertEquals(server.url, store.baseUrl)
        url.setText(server.url); a.click(R.id.save_base)
        assertEquals(app.getString(R.string.saved_settings), toast())
        // Saving the same URL keeps the token, while saving a different one clears the pairing.
        assertTrue(store.token != null)
        url.setText("https://elders.example:8443"); a.click(R.id.save_base)
        assertEquals("https://elders.example:8443", store.baseUrl)
        assertNull(store.token)
    }

    @Test fun settingsPairsWithPastedToken() {
        // The token is made with a login cookie and a device name, then only pasted into the
        // settings field.
        val token = Api(server.url, null).createTokenWithCookie(login("stan"), "plak")
        val a = settings()
        a.findViewById<EditText>(R.id.token).setText("onzin"); a.click(R.id.pair_token)
        // A bad token shows the server's 401 message inside pair_failed and stores nothing.
        waitFor("failure toast") { toast() == app.getString(R.string.pair_failed, "HTTP 401: unauthorized") }
        assertNull(store.token)
        a.findViewById<EditText>(R.id.token).setText(token); a.click(R.id.pair_token)
        waitFor("paired toast") { toast() == app.getString(R.string.paired_as, "stan") }
        assertEquals(token, store.token)
        assertTrue(a.text(R.id.state).startsWith(app.getString(R.string.state_paired, "stan")))
    }

    @Test fun settingsUnpairClearsAndRefreshesWidgets() {
        pair()
        store.setCache(JSONArray("""[{"id":"t1","title":"Melk"}]"""))
        store.lastSync = 5
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TasksWidget::class.java, R.layout.widget_tasks)
        val a = settings()
        // Unpairing clears the token, user name, cache and lastSync, hides the unpair button and
        // redraws the placed widget, whose empty line then shows the unpaired text.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.unpair).visibility)
        a.click(R.id.unpair)
        assertNull(store.token); assertNull(store.userName)
        assertEquals(0, store.cache().length()); assertEquals(0L, store.lastSync)
        assertEquals(View.GONE, a.findViewById<View>(R.id.unpair).visibility)
        val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
        assertEquals(app.getString(R.string.widget_unpaired), view.findViewById<TextView>(R.id.empty).text.toString())
    }

    @Test fun settingsSyncNowAndStatus() {
        pair()
        store.queue.add(Op.Create("c1", "Brood"))
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val sync = app.getString(R.string.state_sync, app.getString(R.string.widget_queued, 1))
        val version = app.getString(R.string.state_version, "1.0")
        // The state text has one line each for pairing, the queue (here one Create) and the
        // version; after the sync the queue line is gone.
        assertEquals(listOf(app.getString(R.string.state_paired, "stan"), sync, version), c.get().text(R.id.state).lines())
        c.get().click(R.id.sync_now)
        assertEquals(app.getString(R.string.syncing), toast())
        waitFor("sync") { store.lastSync > 0 }
        c.pause().resume()
        assertEquals(listOf(app.getString(R.string.state_paired, "stan"), version), c.get().text(R.id.state).lines())
        // The Create sent by the sync comes back in the pulled task list.
        assertEquals(listOf("Brood"), store.tasks().map { it.title })
    }

    @Test fun quickAddQueuesOnceAndSyncs() {
        pair()
        val a = Robolectric.buildActivity(QuickAddActivity::class.java).setup().get()
        val input = a.findViewById<EditText>(R.id.input)
        // Leading and trailing spaces are trimmed and the inner line break folds into one space,
        // giving "Melk kopen". IME Done and the save button both fire, yet only one Create may be
        // queued.
        input.setText("  Melk\n kopen ")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        a.click(R.id.save)
        assertTrue(a.isFinishing)
        assertEquals(app.getString(R.string.saved), toast())
        assertEquals(listOf("Melk kopen"), store.queue.all().map { (it as Op.Create).title })
        // Before the sync the task shows at once as pending from the queue; after it, the task is
        // the server's copy and no longer pending.
        assertEquals(listOf(true), store.tasks().map { it.pending })
        waitFor("sync") { store.queue.size() == 0 && store.tasks().map { it.pending } == listOf(false) }
    }

    @Test fun quickAddUnpairedOrBlank() {
        // DEFAULT_BASE with no token. A blank input finishes without queueing; a real one gets the
        // saved_unpaired toast and still appears in tasks().
        store.baseUrl = Store.DEFAULT_BASE
        val blank = Robolectric.buildActivity(QuickAddActivity::class.java).setup().get()
        blank.findViewById<EditText>(R.id.input).setText(" \n ")
        blank.click(R.id.save)
        assertTrue(blank.isFinishing)
        assertEquals(0, store.queue.size())
        val a = Robolectric.buildActivity(QuickAddActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.input).setText("Brood")
        a.click(R.id.save)
        assertEquals(app.getString(R.string.saved_unpaired), toast())
        waitFor("unpaired sync") { store.tasks().map { it.title } == listOf("Brood") }
    }

    @Test fun shareOpensQuickAddPrefilled() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Melk").putExtra(Intent.EXTRA_TEXT, "Melk kopen")
        // The share intent must resolve to QuickAddActivity, and the text wins over the subject
        // because it already contains it.
        assertEquals(QuickAddActivity::class.java.name, app.packageManager.resolveActivity(send, 0)?.activityInfo?.name)
        val a = Robolectric.buildActivity(QuickAddActivity::class.java, send).setup().get()
        assertEquals("Melk kopen", a.text(R.id.input))
    }

    @Test fun backgroundSyncSendsInOrderPullsAndUnpairsOn401() {
        val token = pair()
        val api = Api(server.url, token)
        api.create("Oud", "t1")
        // A raw POST sets owner, due label and recurrence beyond title and client id, so that the
        // meta line can be checked.
        UrlTransport.send("POST", server.url + "/api/v1/tasks", mapOf("Authorization" to "Bearer $token"),
            """{"title":"Afwas","clientId":"s1","owner":"samen","dueLabel":"morgen","recurrence":{"label":"elke dag"}}""")
        // Karli's task must not show in stan's list; pair("karli") overwrote the stored token, so
        // it is set back.
        Api(server.url, pair("karli")).create("Van karli", "k1")
        store.token = token
        // The ops are sent in queue order: c1 is created then done, and t1 is done then undone, so
        // only t1 and s1 remain open.
        listOf(Op.Create("c1", "Nieuw"), Op.Done("c1", "o1"), Op.Done("t1", "o2"), Op.Undo("t1", "o3")).forEach(store.queue::add)
        Sync.now(app)
        waitFor("sync") { store.lastSync > 0 }
        assertEquals(0, store.queue.size())
        assertNull(store.lastError)
        assertEquals(listOf("t1", "s1"), store.tasks().map { it.id })
        assertEquals("samen · elke dag · morgen", store.tasks()[1].meta())

        // An unknown token gets a 401, after which the sync unpairs and sets lastError.
        store.token = "verlopen"
        Sync.now(app)
        waitFor("unpaired by 401") { store.token == null }
        assertEquals("koppeling verlopen", store.lastError)
    }
}
