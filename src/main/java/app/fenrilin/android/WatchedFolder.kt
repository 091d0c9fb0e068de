package app.fenrilin.android

/**
 * Folder that is watched for new files, and where they go in the vault.
 */
data class WatchedFolder(
    val path: String,    // e.g. /storage/emulated/0/DCIM/Camera
    val name: String,    // folder name shown in the app
    val dest: String,    // where its files upload in the vault
)
