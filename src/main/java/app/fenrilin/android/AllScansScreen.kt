/*
 * All scans: the pod's Scans folder, newest first (loadAllScans), each row opening its PDF in the
 * viewer. A failed load offers Retry, which asks the server to look afresh.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun AllScansScreen(activity: MainActivity, modifier: Modifier = Modifier) {
    val scans = activity.allScans
    val files = scans.value?.files.orEmpty()
    LazyColumn(modifier.fillMaxSize()) {
        item {
            SectionHeader("Scans")
        }
        item {
            LoadState(scans.loading, scans.problem, files.isEmpty(), "No scans in your Storage Pod yet.") {
                activity.loadAllScans(refresh = true)
            }
        }
        items(files, key = { it.path }) { f ->
            activity.FileRow(f.name, listOfNotNull(f.modified?.let { relTime(it) }, sizeText(f.size)).joinToString(" \u00b7 "), remote = f.path)
        }
    }
}
