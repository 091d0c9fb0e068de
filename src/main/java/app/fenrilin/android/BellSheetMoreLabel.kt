/*
 * Shows a small, muted line giving the bell's more count followed by "more later", padded 20dp
 * sideways and 4dp vertically. For example, a more value of 3 reads "3 more later".
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BellSheetMoreLabel(private val bell: Bell) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "${bell.more} more later",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )
    }
}
