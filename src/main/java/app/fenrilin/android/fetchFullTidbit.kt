package app.fenrilin.android

/** Fetches the full form of a tidbit. */
private suspend fun fetchFullTidbit(server: String, token: String, t: Tidbit): Res<Tidbit> =
    TidbitsApi.full(server, token, t.id)
