package app.fenrilin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Horizontal strip of scan thumbnails; scans must be non-empty, since the first scan is read on
 * every composition.
 */
internal class MainScreenRecentScansStrip(
    private val scans: List<ScanRecord>,
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val rowState = rememberLazyListState()
        // Scroll back to the start whenever a different scan heads the list.
        LaunchedEffect(scans.first().id) { rowState.scrollToItem(0) }
        LazyRow(
            state = rowState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Items are keyed by their thumbnail.
            items(scans, key = { it.thumb }) { scan ->
                // "Reading…" while claude is still reading the scan; "Uploading" while the scan
                // or its extracted file is waiting in the upload queue.
                val label =
                    if (scan.claude == "reading") {
                        "Reading\u2026"
                    } else if (
                        UploadQueue.contains(activity, scan.file) ||
                        UploadQueue.contains(activity, ClaudeWorker.extractedFile(File(scan.file)).path)
                    ) {
                        "Uploading"
                    } else {
                        // Null means no status label is shown on the thumbnail.
                        null
                    }
                // Tapping a thumbnail opens that scan's preview by id.
                ScanThumbnail(scan, label) { activity.previewScan = scan.id }
            }
        }
    }
}
