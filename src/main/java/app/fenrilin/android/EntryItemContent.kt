/*
 * Renders the pod entry at a given index as a FileRow, with a subtitle built from the entry's
 * relative modified time and its directory.
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EntryItemContent(private val items: List<StayPuller.PodEntry>, private val activity: MainActivity) {
                        @Composable
                        operator fun invoke(scope: LazyItemScope, index: Int) {
                            // The index must be within items.
                            val entry = items[index]
                            // Missing parts are dropped: a null modified or an empty dir leaves
                            // only the other part, for example just "docs", and the row is always
                            // marked as a file.
                            activity.FileRow(entry.name, listOfNotNull(
                                entry.modified?.let { relTime(it) }, entry.dir.takeIf { it.isNotEmpty() },
                            ).joinToString(" · "), remote = entry.path, isDir = false)
                        }
}
