/*
 * Draws a collection summary row: a layer icon tile, then a column with the name, a count and
 * change line, and an optional one-line preview. The text column takes the width left after the
 * icon, and long names wrap to two lines before the ellipsis.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class CollectionItemRow(
    private val collection: StayPuller.Collection,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            IconTile(R.drawable.ic_d_layers)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = collection.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Only a count of exactly one is singular: 1 gives "1 file", 3 gives "3 files".
                // With no updated time the change part is dropped, leaving just "3 files" with no
                // separator.
                val details = listOfNotNull(
                    if (collection.count == 1) "1 file" else "${collection.count} files",
                    collection.updated?.let { "changed ${relTime(it)}" },
                ).joinToString(" · ")
                Text(
                    details,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The preview line appears only when there are preview entries, joined with
                // commas, faded to 80% alpha and cut to one line.
                if (collection.preview.isNotEmpty()) {
                    Text(
                        collection.preview.joinToString(", "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
