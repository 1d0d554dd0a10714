/*
 * On each update, sets every given widget id to fresh views from Widgets.addViews.
 */
package blue.stan.taken

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class AddWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) {
        ids.forEach { m.updateAppWidget(it, Widgets.addViews(ctx)) }
    }
}
