package app.fenrilin.android

/** Files in the linked pod that match `query`. */
suspend fun searchPodFiles(server: String, token: String, query: String): List<StayPuller.PodFile> =
    StayPuller.searchFiles(server, token, query)
