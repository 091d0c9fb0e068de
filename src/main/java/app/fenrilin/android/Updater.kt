/*
 * The app's own updater. It asks the update server for the newest version, and when that is newer
 * than this build it downloads the package and hands it to a PackageInstaller session. The
 * session's status goes to UpdateReceiver, which shows the confirmation, notifies, or records the
 * outcome. The server is BuildConfig.UPDATE_URL unless the "fenrilin.update.url" setting names
 * another, read at each call.
 *
 * GET {server}/android/latest.json → { "versionCode": int, "versionName": "2.19", "apk": "<path or URL>" }
 */
package app.fenrilin.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object Updater {
    private const val CHANNEL = "updates"
    private const val CHECK = "update-check"

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()

    /** Builds that name no update server never update themselves. */
    val enabled: Boolean get() = BuildConfig.UPDATE_URL.isNotEmpty()

    private val server: String get() = System.getProperty("fenrilin.update.url") ?: BuildConfig.UPDATE_URL

    /**
     * Checks for a newer version and, when there is one, downloads it and starts its install.
     * Returns the version name being installed, or null when this build is the newest. A
     * background run tries each version once (pref "updateTried"); a run the user asked for always
     * tries. Blocking; call off the main thread.
     */
    @Throws(IOException::class)
    fun run(ctx: Context, userInitiated: Boolean): String? {
        val base = server.trimEnd('/')
        val latestUrl = "$base/android/latest.json"
        val (code, name, apkPath) = try {
            val latest = get(latestUrl).use { JSONObject(it.body!!.string()) }
            val c = latest.getInt("versionCode")
            Triple(c, latest.optString("versionName").ifEmpty { c.toString() }, latest.getString("apk"))
        } catch (e: JSONException) {
            throw IOException("The update server sent an answer the app couldn't read.")
        }
        if (code <= BuildConfig.VERSION_CODE) return null
        val prefs = Store(ctx).prefs
        if (!userInitiated && prefs.getInt("updateTried", 0) == code) return null
        // UpdateReceiver names the version in its notification and forgets both keys on success.
        prefs.edit().putString("updateAvailable", name).putInt("updateTried", code).apply()

        val apk = File(ctx.cacheDir, "update.apk")
        val link = latestUrl.toHttpUrl().resolve(apkPath)
            ?: throw IOException("The update server named no package.")
        get(link.toString()).use { resp ->
            apk.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
        }
        try {
            install(ctx, apk, userInitiated)
        } finally {
            apk.delete()
        }
        return name
    }

    private fun get(url: String): Response {
        val resp = try {
            http.newCall(Request.Builder().url(url).build()).execute()
        } catch (e: IOException) {
            throw IOException("Couldn't reach the update server. Check your connection.", e)
        }
        if (!resp.isSuccessful) {
            resp.close()
            throw IOException("The update server answered HTTP ${resp.code}.")
        }
        return resp
    }

    /**
     * Writes the package into an install session and commits it. The status PendingIntent is
     * mutable so the installer can add its extras, and carries "interactive" for UpdateReceiver.
     */
    private fun install(ctx: Context, apk: File, interactive: Boolean) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = Intent(ctx, UpdateReceiver::class.java).putExtra("interactive", interactive)
            val pi = PendingIntent.getBroadcast(ctx, id, status,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            session.commit(pi.intentSender)
        }
    }

    /** Posts an update notice; tapping it starts [intent]. */
    fun notify(ctx: Context, title: String, text: String, intent: Intent) {
        ctx.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, "Updates", NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(ctx, CHANNEL.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_scan)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi).setAutoCancel(true)
            .build()
        // A refused notification (no permission) is dropped quietly.
        runCatching { NotificationManagerCompat.from(ctx).notify("update", 0, notification) }
    }

    /**
     * Queues a background check (UpdateWorker) for when the network is up. KEEP leaves a check
     * that is already waiting in place, so calling this at every resume queues at most one.
     */
    fun checkSoon(ctx: Context) {
        if (!enabled) return
        val req = OneTimeWorkRequestBuilder<UpdateWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(CHECK, ExistingWorkPolicy.KEEP, req)
    }
}
