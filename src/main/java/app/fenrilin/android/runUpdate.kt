package app.fenrilin.android

/** Run the updater, as asked for by the user: the version being installed, or null when current. */
internal suspend fun MainActivity.runUpdate(): String? = Updater.run(this, userInitiated = true)
