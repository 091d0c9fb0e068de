package app.fenrilin.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.style.TextOverflow

internal class UiMainScreenClosure1x2x1x2x2(
    private val reminder: Reminder,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Skips when bits 0x3 read 0x2 (nothing changed) and the composer allows skipping.
        if (changed and 0x3 == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1_564_900_043, changed, -1, "app.fenrilin.android.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Ui.kt:313)")
            }
            // The description is cut to one line and ends in an ellipsis when it is too long.
            Text(
                reminder.description,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
