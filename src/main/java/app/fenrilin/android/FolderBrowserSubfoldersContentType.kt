/*
 * Maps a lazy-list index to contentType(items[index]); the index must lie within items.
 */
package app.fenrilin.android

import java.io.File

class FolderBrowserSubfoldersContentType(
    private val contentType: (File) -> Any?,
    private val items: List<File>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
