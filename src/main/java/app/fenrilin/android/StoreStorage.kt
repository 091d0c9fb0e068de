/*
 * The Storage of the stored pod (Store.setPod's provider, place and drive id): a USB drive through
 * Drives.storage, any other StayPuller pod through the server's relay, and the legacy GitHub token
 * account as its repository. Null when nothing is connected.
 */
package app.fenrilin.android

import java.io.IOException

/** Largest file sent through the relay; the server answers too_big (413) for what it won't take. */
private const val RELAY_MAX_BYTES = 4_294_967_295L

/**
 * Throws [DriveNotPluggedIn] while the pod's USB drive is away, and [StayPuller.Failure] when the
 * stored pod is a drive without its id (it has to be added again).
 */
@Throws(IOException::class)
fun Store.storage(): Storage? {
    val server = stayPullerServer
    val deviceToken = stayPullerToken()
    if (server != null && deviceToken != null) {
        // Signed in, but no pod connected yet.
        val provider = podProvider ?: return null
        val place = prefs.getString("podPlace", null).orEmpty()
        if (provider == "usb") {
            val id = driveId ?: throw StayPuller.Failure(StayPuller.Problem.RECONNECT,
                "Your Storage Pod's USB drive needs adding again.")
            return Drives.storage(ctx, id, place.ifEmpty { "USB drive" })
        }
        // "google_drive", "dropbox", "onedrive": the server reaches the cloud for us.
        return RelayStorage(server, deviceToken, place.ifEmpty { "cloud storage" }, RELAY_MAX_BYTES)
    }
    val token = token() ?: return null
    val owner = owner ?: return null
    return GitHubStorage(GitHub(token), owner)
}
