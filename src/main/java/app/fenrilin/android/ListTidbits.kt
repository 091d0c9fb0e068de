package app.fenrilin.android

/** The tidbits stored on the server. */
suspend fun listTidbits(server: String, token: String): Res<List<Tidbit>> = TidbitsApi.list(server, token)
