/*
 * Checks the task and add widgets, tick and undo, the undo time window and the launcher shortcuts
 * through Robolectric's AppWidgetManager shadow. That shadow places a widget, runs its provider
 * and inflates the resulting views. Clicks on those views fire the real PendingIntents, so ticks
 * reach TasksWidget as broadcasts and are awaited with waitFor.
 */
package blue.stan.taken

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/** Jobs 10 to 14: the widgets and the launcher shortcuts, from their own starts. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest : ServerTest() {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private fun tasksWidget() = widgets.createWidget(TasksWidget::class.java, R.layout.widget_tasks)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Returns the rows added to the list container, in order.
     */
    private fun rows(v: View) = v.findViewById<ViewGroup>(R.id.list).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    @Test fun tasksWidgetShowsRowsAndStates() {
        // Two cached tasks with no token: both rows show, the status line shows lastError, and the
        // empty line shows the unpaired text even though tasks exist.
        store.setCache(JSONArray("""[{"id":"t1","title":"Afwas","owner":"samen","recurrence":{"label":"elke dag"},"dueLabel":"morgen"},{"id":"t2","title":"Melk","owner":"karli"}]"""))
        store.lastError = "offline"
        val id = tasksWidget()
        var v = widgets.getViewFor(id)
        assertEquals(listOf("Afwas", "Melk"), rows(v).map { it.text(R.id.row_title) })
        assertEquals("samen · elke dag · morgen", rows(v)[0].text(R.id.row_meta))
        // Karli's row dot takes the o_karli color.
        assertEquals(app.getColor(R.color.o_karli), rows(v)[1].findViewById<TextView>(R.id.row_dot).currentTextColor)
        assertEquals("2", v.text(R.id.count))
        assertEquals("offline", v.text(R.id.status))
        assertEquals(app.getString(R.string.widget_unpaired), v.text(R.id.empty))
        assertEquals(View.GONE, v.findViewById<View>(R.id.undo).visibility)

        // After pairing and emptying the cache, a refresh switches the empty line to widget_empty,
        // and the add button opens QuickAddActivity.
        pair()
        store.setCache(JSONArray())
        Widgets.refresh(app)
        v = widgets.getViewFor(id)
        assertEquals(app.getString(R.string.widget_empty), v.text(R.id.empty))
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.empty).visibility)
        v.findViewById<View>(R.id.add).performClick()
        assertEquals(QuickAddActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    /**
     * A tick while its Done is still queued removes the task from tasks(). Taking the tick back
     * leaves the queue empty and hides the undo button.
     */
    @Test fun tickThenUndoWhileQueued() {
        store.setCache(JSONArray("""[{"id":"t1","title":"Melk"}]"""))
        val id = tasksWidget()
        rows(widgets.getViewFor(id))[0].findViewById<View>(R.id.row_tick).performClick()
        waitFor("tick") { store.tasks().isEmpty() }
        val done = store.queue.all().single() as Op.Done
        assertEquals("t1", done.taskId)
        // recentTick returns the task id and title from the record that the tick stored.
        assertEquals("t1" to "Melk", store.recentTick(System.currentTimeMillis()))
        val undo = widgets.getViewFor(id).findViewById<TextView>(R.id.undo)
        assertEquals(app.getString(R.string.widget_undo, "Melk"), undo.text.toString())
        undo.performClick()
        waitFor("undo") { store.lastTick == null }
        assertEquals(emptyList<Op>(), store.queue.all())
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById<View>(R.id.undo).visibility)
    }

    /**
     * Here the Done was already sent and the server closed t1, so undo must reach the server.
     * Afterwards t1 is open there again and is back in the widget.
     */
    @Test fun undoAfterTheTickWasSent() {
        val api = Api(server.url, pair())
        api.create("Melk", "t1")
        store.setCache(api.openTasksRaw())
        val id = tasksWidget()
        rows(widgets.getViewFor(id))[0].findViewById<View>(R.id.row_tick).performClick()
        // The wait needs all three conditions: an empty queue, a finished sync and an empty open
        // list on the server.
        waitFor("tick sent") { store.queue.size() == 0 && store.lastSync > 0 && api.openTasksRaw().length() == 0 }
        widgets.getViewFor(id).findViewById<View>(R.id.undo).performClick()
        waitFor("undo sent and shown") { rows(widgets.getViewFor(id)).map { it.text(R.id.row_title) } == listOf("Melk") }
        assertEquals(listOf("t1"), api.openTasksRaw().let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } })
    }

    @Test fun recentTickWindow() {
        // The window includes its end: a tick at 1000 is still recent at 1000 + UNDO_WINDOW_MS but
        // not 1 ms later, and it is not recent before it was made.
        store.lastTick = listOf("t1", "Melk", 1000L).joinToString(Store.TICK_SEP)
        assertEquals("t1" to "Melk", store.recentTick(1000L + Store.UNDO_WINDOW_MS))
        assertNull(store.recentTick(1001L + Store.UNDO_WINDOW_MS))
        assertNull(store.recentTick(999L))
    }

    @Test fun addWidgetOpensQuickAdd() {
        val id = widgets.createWidget(AddWidget::class.java, R.layout.widget_add)
        // The add widget's whole root is the click target.
        widgets.getViewFor(id).performClick()
        assertEquals(QuickAddActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun shortcutsOpenQuickAddAndSettings() {
        // Reads the shortcuts XML named in MainActivity's meta-data and collects each intent's
        // targetClass in order.
        val main = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(main.metaData.getInt("android.app.shortcuts"))
        val targets = mutableListOf<String>()
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent") {
                targets += xml.getAttributeValue("http://schemas.android.com/apk/res/android", "targetClass")
            }
        }
        assertEquals(listOf(QuickAddActivity::class.java.name, SettingsActivity::class.java.name), targets)
        // Each target must resolve as an explicit VIEW intent and start without throwing.
        for (t in targets) {
            val intent = Intent(Intent.ACTION_VIEW).setClassName(app, t)
            assertEquals(t, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
            Robolectric.buildActivity(Class.forName(t).asSubclass(android.app.Activity::class.java), intent).setup()
        }
    }
}
