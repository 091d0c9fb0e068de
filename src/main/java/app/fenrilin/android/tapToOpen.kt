package app.fenrilin.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * Makes a tap anywhere on the widget ([R.id.widget_root]) open [MainActivity] with [action];
 * handleLaunchIntent takes it from there. Each widget passes its own [requestCode], so the two
 * widgets' PendingIntents stay apart.
 */
fun RemoteViews.tapToOpen(ctx: Context, action: String, requestCode: Int) {
    val intent = Intent(ctx, MainActivity::class.java)
        .setAction(action)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    setOnClickPendingIntent(
        R.id.widget_root,
        PendingIntent.getActivity(ctx, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
    )
}
