package app.fenrilin.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class MainScreenReminderHeadline(
    private val reminder: Reminder,
) {
    @Composable
    operator fun invoke() {
        // The description is cut to one line and ends in an ellipsis when it is too long.
        Text(
            reminder.description,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
