/*
 * Handles PackageInstaller status broadcasts for the app's own update. A pending user action opens
 * the system confirmation at once or posts a notification for it. Success clears the stored
 * problem and the pending update keys. Any other status is saved as the update problem and logged.
 */
package app.fenrilin.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the system's answer to our in-app install.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val st = Store(ctx)

        // With no EXTRA_STATUS the default is STATUS_FAILURE, so a bare intent takes the failure
        // branch.
        when (val s = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The confirmation screen is ready. Show it.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    // API 33 and later use the type-safe overload. Older versions need the
                    // deprecated untyped one.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)

                // Without a confirmation intent, nothing is shown, stored or logged.
                if (confirm != null) {
                    // This is needed because the activity starts from a receiver context rather
                    // than from an activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Absent the "interactive" extra, the default is false, so the update is
                    // offered through a notification.
                    if (intent.getBooleanExtra("interactive", false)) {
                        // Started by the user: show the confirmation right away.
                        ctx.startActivity(confirm)
                    } else {
                        // Otherwise post a notification; tapping it opens the confirmation.
                        val ver = st.prefs.getString("updateAvailable", null)
                        Updater.notify(
                            ctx,
                            if (ver != null) "StayPuller $ver is ready" else "A StayPuller update is ready",
                            "Tap to install it.",
                            confirm
                        )
                    }
                }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                st.updateProblem = null
                // Forget the pending update.
                st.prefs.edit()
                    .remove("updateAvailable")
                    .remove("updateTried")
                    .apply()
            }

            else -> {
                // Used when the system gives no reason for the failure.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "Android didn't install it."
                st.updateProblem = "The update didn't install: $msg"
                st.log("The update didn't install: $msg")
            }
        }
    }
}
