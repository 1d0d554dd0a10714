/*
 * Builds the RemoteViews for the add widget and the task widget from the Store, and wires their
 * taps. The add button opens QuickAddActivity, while each row's tick and the undo button send
 * broadcasts to TasksWidget. refresh() reruns onUpdate of both providers for all their placed ids,
 * so one call redraws the widgets after any Store change.
 */
package blue.stan.taken

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

/** Builds the home-screen widgets' views from the Store. */
object Widgets {
    fun addViews(ctx: Context): RemoteViews =
        RemoteViews(ctx.packageName, R.layout.widget_add).apply {
            setOnClickPendingIntent(R.id.add_root, quickAdd(ctx))
        }

    fun tasksViews(ctx: Context): RemoteViews {
        val store = Store.of(ctx)
        val tasks = store.tasks()
        val v = RemoteViews(ctx.packageName, R.layout.widget_tasks)
        // Clearing the list first means a rebuilt widget holds only the current tasks, with no
        // rows added on top of earlier ones.
        v.removeAllViews(R.id.list)
        tasks.forEach { v.addView(R.id.list, row(ctx, it)) }
        v.setTextViewText(R.id.count, tasks.size.toString())
        val status = statusLine(ctx, store)
        v.setTextViewText(R.id.status, status)
        v.setViewVisibility(R.id.status, if (status.isEmpty()) View.GONE else View.VISIBLE)
        // Unpaired wins over empty: with no token, the empty line shows the unpaired text and
        // stays visible even when cached tasks exist.
        v.setTextViewText(R.id.empty, ctx.getString(if (store.token == null) R.string.widget_unpaired else R.string.widget_empty))
        v.setViewVisibility(R.id.empty, if (store.token == null || tasks.isEmpty()) View.VISIBLE else View.GONE)
        val tick = store.recentTick(System.currentTimeMillis())
        if (tick != null) {
            v.setTextViewText(R.id.undo, ctx.getString(R.string.widget_undo, tick.second))
            v.setOnClickPendingIntent(R.id.undo, broadcast(ctx, Intent(ctx, TasksWidget::class.java).setAction(TasksWidget.ACTION_UNDO)))
        }
        // Visibility is set in both cases, so the undo button hides again once the tick falls out
        // of recentTick's window.
        v.setViewVisibility(R.id.undo, if (tick != null) View.VISIBLE else View.GONE)
        v.setOnClickPendingIntent(R.id.add, quickAdd(ctx))
        return v
    }

    private fun row(ctx: Context, t: Task) = RemoteViews(ctx.packageName, R.layout.widget_task_row).apply {
        setTextViewText(R.id.row_title, t.title)
        setTextViewText(R.id.row_meta, t.meta())
        setTextColor(R.id.row_dot, ctx.getColor(when (t.owner) { "samen" -> R.color.o_samen; "karli" -> R.color.o_karli; else -> R.color.o_stan }))
        // Each row's data URI carries its own task id, and PendingIntent matching compares data
        // but not extras. So with request code 0 every row still gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its title extra.
        val tick = Intent(ctx, TasksWidget::class.java).setAction(TasksWidget.ACTION_TICK)
            .setData(Uri.fromParts("task", t.id, null)).putExtra(TasksWidget.EXTRA_TITLE, t.title)
        setOnClickPendingIntent(R.id.row_tick, broadcast(ctx, tick))
    }

    /** Updates every placed widget of the app. */
    fun refresh(ctx: Context) {
        val m = AppWidgetManager.getInstance(ctx) ?: return
        listOf(AddWidget(), TasksWidget()).forEach { it.onUpdate(ctx, m, m.getAppWidgetIds(ComponentName(ctx, it.javaClass))) }
    }

    /** The queued ops count and the last sync error; empty when there is nothing to say. */
    fun statusLine(ctx: Context, store: Store): String = listOfNotNull(
        store.queue.size().takeIf { it > 0 }?.let { ctx.getString(R.string.widget_queued, it) },
        store.lastError,
    ).joinToString(" · ")

    private fun quickAdd(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0, Intent(ctx, QuickAddActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE,
    )

    private fun broadcast(ctx: Context, i: Intent): PendingIntent =
        PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
