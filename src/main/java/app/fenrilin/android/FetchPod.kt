package app.fenrilin.android

/** The pod connected to this server and token. */
suspend fun fetchPod(server: String, token: String): StayPuller.PodInfo =
    StayPuller.connectedPod(server, token)
