/*
 * The upload status at the end of Home's "Recent activity" header: the storage hint when watched
 * folders can't be read, else the last upload problem or the queue count, with a retry button.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext

@Composable
fun UploadStatus(
    queue: Int,
    lastError: String?,
    showStorageHint: Boolean,
    onShowStorageHelp: () -> Unit,
    onMessage: (String) -> Unit,
) {
    val ctx = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        when {
            showStorageHint -> TextButton(onClick = onShowStorageHelp) { Text("Allow folder access") }
            // The problem itself can be long; a tap shows it whole.
            lastError != null -> TextButton(onClick = { onMessage(lastError) }) {
                Text(if (queue > 0) "$queue waiting · upload problem" else "Upload problem",
                    color = MaterialTheme.colorScheme.error)
            }
            queue > 0 -> Text(if (queue == 1) "1 file to upload" else "$queue files to upload",
                style = MaterialTheme.typography.bodySmall)
            else -> Text("All uploaded", style = MaterialTheme.typography.bodySmall)
        }
        if (queue > 0) {
            IconButton(onClick = { Work.retryUploadsNow(ctx.applicationContext); onMessage("Trying the uploads again…") }) {
                Icon(Icons.Default.Refresh, contentDescription = "Retry uploads")
            }
        }
    }
}
