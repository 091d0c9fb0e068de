/*
 * Draws a horizontally scrolling row with one thumbnail per scan, followed by an optional trailing
 * item from AllScansTile. Each thumbnail gets a status label from the scan's claude field or
 * from UploadQueue. Taps go to onScanTap. The list state is remembered across recompositions and
 * handed to resetRecentScroll each time the first scan's id changes.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/** The main screen's horizontal row of recent scans, keyed by thumbnail,
         with an extra "all" tile when the store uses StayPuller. */
        internal class RecentScansRow(
            private val scans: List<ScanRecord>,
            private val activity: MainActivity,
            private val store: Store,
        ) {

        @Composable
        operator fun invoke(scope: LazyItemScope) {
            val listState = rememberLazyListState()
            // This is null when scans is empty, so the effect then runs once with a null key.
            val newestId = scans.firstOrNull()?.id
            // Rerun the scroll effect whenever the newest scan changes.
            LaunchedEffect(newestId) { resetRecentScroll(listState) }
            val rowPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)
            val rowSpacing = Arrangement.spacedBy(10.dp)
            LazyRow(state = listState, contentPadding = rowPadding, horizontalArrangement = rowSpacing) {
                // Item keys come from thumb, so thumb values must be unique across scans, because
                // LazyRow rejects duplicate keys.
                items(
                    scans.size,
                    key = { index -> scans[index].thumb },
                ) { index ->
                    val scan = scans[index]
                    // A scan counts as uploading if either the scan file or its extracted file is queued.
                    val label = when {
                        // This check comes first, so a scan in the "reading" state shows
                        // "Reading…" even if it is also queued.
                        scan.claude == "reading" -> "Reading…"
                        UploadQueue.contains(activity, scan.file) ->  "Uploading"
                        // The second path comes from ClaudeWorker.extractedFile applied to the
                        // scan file.
                        UploadQueue.contains(activity, ClaudeWorker.extractedFile(File(scan.file)).path) -> "Uploading"
                        else -> null
                    }
                    ScanThumbnail(scan, label = label) { onScanTap(activity, scan) }
                }
                // The "all" key shares the key space with the thumb keys, so no thumb may equal
                // "all".
                if (store.usingStayPuller()) item(key = "all") { AllScansTile(activity) }
            }
        }
    }

/** A tap on a scan opens its sheet, with the scan's actions. */
internal fun onScanTap(activity: MainActivity, scan: ScanRecord) {
    activity.previewScan = scan.id
}

/** Back to the start of the row, where the newest scan is. */
internal suspend fun resetRecentScroll(state: LazyListState) {
    state.scrollToItem(0)
}

/** The tile after the thumbnails: every scan in the pod, on the All scans screen. */
@Composable
internal fun AllScansTile(activity: MainActivity) {
    Surface(
        onClick = { activity.goTo(Screen.AllScans) },
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.size(96.dp, 124.dp),
    ) {
        Box(contentAlignment = Alignment.Center) { Text("All scans", style = MaterialTheme.typography.labelLarge) }
    }
}
