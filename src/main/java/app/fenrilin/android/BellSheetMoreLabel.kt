/*
 * Shows a small, muted line giving the bell's more count followed by "more later", padded 20dp
 * sideways and 4dp vertically. For example, a more value of 3 reads "3 more later". The line is
 * skipped when its changed flags show no change and the composer is skipping. Trace events are
 * emitted only while tracing is active.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BellSheetMoreLabel(private val bell: Bell) : Function3<LazyItemScope, androidx.compose.runtime.Composer, Int, kotlin.Unit> {
    override fun invoke(scope: LazyItemScope, composer: androidx.compose.runtime.Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(1340830463, changed, -1, "app.fenrilin.android.BellSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Ui.kt:1411)")
        }
        androidx.compose.material3.Text(
            "${bell.more} more later",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
