/*
 * Hands the shared files and the target folder to Sharing.saveIncoming.
 */
package app.fenrilin.android

/** Save shared files into the chosen Storage Pod folder. */
internal suspend fun MainActivity.saveIncomingFiles(files: List<Sharing.Incoming>, folder: String) {
    Sharing.saveIncoming(this, files, folder)
}
