package app.fenrilin.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MainScreenReminderSupporting(
    private val reminder: Reminder,
    private val urgent: Boolean,
) {
    @Composable
    operator fun invoke() {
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
    }
}
