/*
 * Carries one tidbit's fields and derives its share state and a display label.
 */
package app.fenrilin.android

/** App-wide tidbit projection shared by the list and detail screens. */
data class Tidbit(
    val id: String, val kind: String, val title: String, val text: String,
    val more: Boolean, val file: String, val image: Boolean, val size: Long,
    val updatedSec: Long, val sharedUntilSec: Long, val drawing: Boolean = false,
) {
    /** Shared = the share expiry is still in the future. */
    val shared get() = sharedUntilSec * 1000 > System.currentTimeMillis()
    /**
     * Falls back from title to file, then to the text's first line cut to 60 characters, then to
     * "Tidbit".
     */
    val label get() = title.ifEmpty { file.ifEmpty { text.lineSequence().firstOrNull().orEmpty().take(60).ifEmpty { "Tidbit" } } }
}
