/*
 * Reads any attached file and refuses it with a message if it can't be read or is too big,
 * otherwise sends the text, title and file to the Pod as one tidbit.
 */
package app.fenrilin.android

/**
 * Send what the tidbit prompt is holding — its text, and any attached file — to the Pod as
 * one new tidbit. Null on success, otherwise the error to show.
 */
internal suspend fun MainActivity.addTidbitFromPrompt(prompt: MainActivity.TidbitPrompt, server: String, device: String): String? {
    val file = prompt.file?.let { picked ->
        val bytes = runCatching {
            // A thrown exception or a null stream both end in the "Couldn't read" message.
            contentResolver.openInputStream(picked.uri)?.use { it.readBytes() }
        }.getOrNull() ?: return "Couldn't read ${picked.name}."
        // 5 MB limit for an attached file
        if (bytes.size > 5_242_880) {
            // A file of 5,242,881 bytes is refused; one of exactly 5,242,880 bytes is allowed.
            return "That file is too big for a tidbit (over 5 MB)."
        }
        picked.name to bytes
    }
    return ServerAi.addTidbit(server, device, prompt.text, prompt.title, file)
}
