package app.fenrilin.android

/** Loads the shares from the server. */
internal fun sharesOf(server: String, token: String): StayPuller.Shares =
    StayPuller.shares(server, token)
