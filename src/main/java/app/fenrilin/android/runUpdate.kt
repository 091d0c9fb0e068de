package app.fenrilin.android

/** Run the updater, as asked for by the user. */
private suspend fun MainActivity.runUpdate(): String = Updater.run(this, userInitiated = true)
