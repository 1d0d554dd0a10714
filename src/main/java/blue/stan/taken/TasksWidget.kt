/*
 * Turns the task widget's broadcasts into queue changes: a tick queues a Done op and saves a tick
 * record in Store.lastTick, and undo takes that Done back while Store.recentTick still returns it.
 * After either one, changed() reapplies the queue to the Store, redraws every widget and starts a
 * sync.
 */
package blue.stan.taken

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import java.util.UUID

/** The open tasks on the home screen; a row's tick closes its task, undo takes the last tick back. */
class TasksWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) {
        ids.forEach { m.updateAppWidget(it, Widgets.tasksViews(ctx)) }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            ACTION_TICK -> tick(ctx, intent.data?.schemeSpecificPart ?: return, intent.getStringExtra(EXTRA_TITLE).orEmpty())
            ACTION_UNDO -> undo(ctx)
            else -> super.onReceive(ctx, intent)
        }
    }

    private fun tick(ctx: Context, taskId: String, title: String) {
        val store = Store.of(ctx)
        // The record is id, title and time joined by TICK_SEP; the time keeps a later tick of the
        // same task from reusing the opId.
        val record = listOf(taskId, title, System.currentTimeMillis()).joinToString(Store.TICK_SEP)
        store.queue.add(Op.Done(taskId, opId(record)))
        store.lastTick = record
        changed(ctx, store)
    }

    private fun undo(ctx: Context) {
        val store = Store.of(ctx)
        val (taskId, _) = store.recentTick(System.currentTimeMillis()) ?: return
        // lastTick is read before it is cleared below, because the same record gives the same opId
        // as the Done queued in tick().
        store.queue.undoTick(taskId, opId(store.lastTick.orEmpty()))
        store.lastTick = null
        changed(ctx, store)
    }

    private fun changed(ctx: Context, store: Store) {
        store.reapplyQueue()
        Widgets.refresh(ctx)
        Sync.now(ctx)
    }

    companion object {
        const val ACTION_TICK = "blue.stan.taken.TICK"
        const val ACTION_UNDO = "blue.stan.taken.UNDO"
        const val EXTRA_TITLE = "title"

        /** The Done's opId follows from its tick record, so that an Undo can name it. */
        fun opId(record: String): String = UUID.nameUUIDFromBytes(record.toByteArray()).toString()
    }
}
