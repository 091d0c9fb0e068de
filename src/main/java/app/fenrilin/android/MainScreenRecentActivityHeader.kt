package app.fenrilin.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Header row of the recent-activity section, with the upload status pushed to the right edge.
 */
internal class MainScreenRecentActivityHeader(
    private val store: Store,
    private val folders: List<WatchedFolder>,
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(verticalAlignment = Alignment.Bottom) {
            SectionHeader("Recent activity")
            // Weighted spacer takes all leftover width, so the status sits at the far end of the
            // row.
            Spacer(Modifier.weight(1f))
            // The storage hint shows only when at least one folder is watched and storage access
            // is missing.
            UploadStatus(
                queue = store.queueCount,
                lastError = store.lastError,
                showStorageHint = folders.isNotEmpty() && !FolderWatch.hasStorageAccess(),
                onShowStorageHelp = { activity.showStorageExplainer = true },
                onMessage = { activity.message = it }
            )
        }
    }
}
