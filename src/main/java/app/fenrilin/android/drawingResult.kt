package app.fenrilin.android

/** Fetches the drawing for a tidbit. */
internal suspend fun drawingResult(server: String, token: String, t: Tidbit): Res<TidbitsApi.Drawn> =
    TidbitsApi.drawing(server, token, t.id)
