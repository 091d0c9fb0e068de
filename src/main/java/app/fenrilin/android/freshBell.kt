package app.fenrilin.android

/** Asks the server for a fresh bell for the given device; null when it can't be had. */
internal suspend fun freshBell(server: String, device: String): Bell? =
    ServerAi.bell(server, device)
