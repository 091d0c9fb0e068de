package app.fenrilin.android

/** Fetches the full form of a tidbit. */
internal suspend fun fetchFullTidbit(server: String, token: String, t: Tidbit): Res<Tidbit> =
    TidbitsApi.full(server, token, t.id)
