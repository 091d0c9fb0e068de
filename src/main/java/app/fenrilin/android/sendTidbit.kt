package app.fenrilin.android

/** Send a tidbit's text, title and optional file to the Pod; null on success, otherwise the error to show. */
internal suspend fun sendTidbit(server: String, token: String, text: String, title: String, file: Pair<String, ByteArray>?): String? =
    ServerAi.addTidbit(server, token, text, title, file)
