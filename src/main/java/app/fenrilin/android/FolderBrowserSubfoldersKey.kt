/*
 * Maps a lazy-list index to key(items[index]); the index must lie within items.
 */
package app.fenrilin.android

import java.io.File

class FolderBrowserSubfoldersKey(
    private val key: (File) -> Any,
    private val items: List<File>,
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
