package app.fenrilin.android

import java.io.IOException

/**
 * Raised when saving needs a drive that isn't plugged in.
 */
class DriveNotPluggedIn(val label: String) : IOException("Plug in \"$label\" to save to your Storage Pod.")
