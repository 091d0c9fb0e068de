package app.fenrilin.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The pod connected to this server and token; null while there is none. Runs off the main thread. */
suspend fun fetchPod(server: String, token: String): StayPuller.PodInfo? =
    withContext(Dispatchers.IO) { StayPuller.connectedPod(server, token) }
