/*
 * Copies a pod file into the share cache under a cleaned name, clearing earlier downloads so only
 * the latest file remains.
 */
package app.fenrilin.android

import java.io.File
import java.io.IOException

/**
 * Pulls a file from the pod into the app's private share cache and returns it. Any files
 * already in the share cache are deleted first.
 */
internal fun downloadPodFile(activity: MainActivity, name: String, path: String): File {
    val storage = activity.store.storage() ?: throw IOException("Sign in first.")
    val dir = File(activity.cacheDir, "share").apply { mkdirs() }
    dir.listFiles()?.forEach { it.delete() }
    // Replaces characters that file names cannot hold, so "a/b:c.txt" becomes "a-b-c.txt".
    val safe = name.replace(Regex("[/\\\\:*?\"<>|]"), "-")
    val dest = File(dir, safe)
    storage.downloadFile(path, dest)
    return dest
}
