package app.fenrilin.android

/** Create a share link for one tidbit. */
suspend fun shareTidbitResult(
    server: String, token: String, t: Tidbit, timer: String, pin: String,
): Res<TidbitShare> = TidbitsApi.share(server, token, t.id, timer, pin)
