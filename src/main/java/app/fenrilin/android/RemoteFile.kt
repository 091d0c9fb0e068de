package app.fenrilin.android

/** Metadata for a remote file. */
data class RemoteFile(val contentId: String, val revision: String)
