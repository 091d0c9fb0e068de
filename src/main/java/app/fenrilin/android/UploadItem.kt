package app.fenrilin.android

/**
 * One queued file upload. Persisted as a small JSON list so it survives the app
 * being killed.
 */
data class UploadItem(
    val src: String,                 // source URI
    val dest: String,                // target path
    val deleteAfter: Boolean,        // delete the source once uploaded OK
    val scanId: String? = null,      // set for scans
    val replace: Boolean = false,    // replace an existing file
    val rename: Boolean = false,     // a rename/move, not a fresh upload
    val notes: Boolean = false,      // re-save notes onto an existing file
    val overwrite: Boolean = false,  // overwrite an existing dest
    val shareId: String? = null,     // set for files belonging to a share
)
