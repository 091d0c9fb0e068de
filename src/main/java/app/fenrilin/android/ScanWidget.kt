package app.fenrilin.android

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

/** Home-screen widget - a tap opens the app with the SCAN action. */
class ScanWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { id ->
            val views = RemoteViews(ctx.packageName, R.layout.widget_scan)
            // Each widget instance gets the same tap target; the final argument is passed through
            // unchanged.
            views.tapToOpen(ctx, MainActivity.ACTION_SCAN, 1)
            manager.updateAppWidget(id, views)
        }
    }
}
