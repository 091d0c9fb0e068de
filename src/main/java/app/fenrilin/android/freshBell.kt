package app.fenrilin.android

/** Asks the server for a fresh bell for the given device. */
private suspend fun freshBell(server: String, device: String): Bell =
    ServerAi.bell(server, device)
