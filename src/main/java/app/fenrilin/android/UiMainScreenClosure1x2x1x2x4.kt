package app.fenrilin.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class UiMainScreenClosure1x2x1x2x4(
    private val urgent: Boolean,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Skips recomposition when bits 0x3 equal 0x2 and the composer is skipping.
        if (changed and 0x3 == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(2_074_498_119, changed, -1, "app.fenrilin.android.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Ui.kt:310)")
            }
            Icon(
                Icons.Filled.DateRange,
                contentDescription = null,
                tint =
                    if (urgent) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
