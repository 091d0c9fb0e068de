package app.fenrilin.android

/** Save a shared item into the owner's pod. */
suspend fun saveSharedAt(server: String, token: String, s: StayPuller.Shared): String? =
    StayPuller.saveShared(server, token, s.id)
