package app.fenrilin.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class UiMainScreenClosure1x2x1x2x3(
    private val reminder: Reminder,
    private val urgent: Boolean,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Skips when bits 0x3 show no change and skipping is allowed.
        if (changed and 0x3 == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(873_356_776, changed, -1, "app.fenrilin.android.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Ui.kt:315)")
            }
            // Joins the when label and the date label with a middle dot, for example "Tomorrow ·
            // 12 May".
            Text(
                "${reminder.whenLabel()} \u00b7 ${reminder.dateLabel()}",
                color =
                    if (urgent) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
