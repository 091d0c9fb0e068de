package app.fenrilin.android

/**
 * Register a connected drive, defaulting the label to the drive’s name when the
 * user left the label blank.
 */
internal suspend fun MainActivity.registerDrive(c: Drives.Candidate, label: String): String =
    Drives.register(store, c.root, label.ifBlank { c.name })
