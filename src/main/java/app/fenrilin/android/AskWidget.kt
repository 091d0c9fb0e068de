/*
 * Refreshes the Ask home-screen widget. Each widget id the system passes in gets its own
 * RemoteViews built from widget_ask and wired through tapToOpen with the ASK action, then is
 * pushed back through the manager.
 */
package app.fenrilin.android

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

/** AppWidget for the Ask action. */
class AskWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            val views = RemoteViews(ctx.packageName, R.layout.widget_ask)
            views.tapToOpen(
                ctx,
                MainActivity.ACTION_ASK,
                2,
            )
            manager.updateAppWidget(id, views)
        }
    }
}
