/*
 * Writes the files on the IO dispatcher, then remembers the folder, closes the prompt and shows a
 * progress message; an IOException at either stage is shown as a save error instead.
 */
package app.fenrilin.android

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Save the confirmed files to the chosen folder, remember that folder for the prompt's
 * kind (Conversate or plain save) and report progress.
 */
internal suspend fun MainActivity.saveConfirmedFiles(prompt: MainActivity.SavePrompt, folder: String, files: List<Sharing.Incoming>) {
    try {
        // Writing happens off the main thread.
        withContext(Dispatchers.IO) { saveIncomingFiles(files, folder) }
    } catch (e: IOException) {
        saveError = e.message
        // Returning here means a failed write never remembers the folder or closes the prompt.
        return
    }
    try {
        if (prompt.conversate) store.setConversateFolder(folder) else store.setSaveFolder(folder)
        savePrompt = null
        // One file shows its quoted name; three files show "3 files".
        val what = if (files.size == 1) "“${files[0].name}”" else "${files.size} files"
        message = "Saving $what to $folder in your Storage Pod…"
    } catch (e: IOException) {
        saveError = e.message
    }
}
