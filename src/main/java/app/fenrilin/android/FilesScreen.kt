/*
 * Files: one folder of the pod (MainActivity.filesDir), its sub-folders first and then its files,
 * in the order filesSort asks the server for. A tap on a folder lists it; the bar's back arrow and
 * system back go up a level (FenriLinApp).
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FilesScreen(activity: MainActivity, modifier: Modifier) {
    val loaded = activity.files
    val dir = activity.filesDir
    // A listing of the folder just left is not shown under this one's title.
    val listing = loaded.value?.takeIf { it.dir == dir }
    LazyColumn(modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                // The two orders the server knows; picking one reloads this folder in it.
                listOf("name" to "By name", "date" to "By date").forEach { (sort, label) ->
                    TextButton(onClick = { activity.filesSort = sort; activity.loadFiles(dir) }, enabled = activity.filesSort != sort) {
                        Text(label)
                    }
                }
            }
        }
        item {
            LoadState(
                loaded.loading, loaded.problem,
                listing == null || (listing.folders.isEmpty() && listing.files.isEmpty()),
                if (listing != null) "This folder is empty." else "",
            ) { activity.loadFiles(dir) }
        }
        if (listing != null) {
            items(listing.folders, key = { "d:$it" }) { name ->
                activity.FileRow(name, "", remote = if (dir.isEmpty()) name else "$dir/$name", isDir = true)
            }
            items(listing.files, key = { it.path }) { f ->
                activity.FileRow(f.name, listOfNotNull(f.modified?.let { relTime(it) }, sizeText(f.size)).joinToString(" · "), remote = f.path)
            }
        }
    }
}
