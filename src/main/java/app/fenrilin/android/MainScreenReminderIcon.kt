/*
 * Draws the leading calendar icon of a Home reminder row, tinted with the theme's error colour for
 * urgent reminders and its primary colour otherwise.
 */
package app.fenrilin.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class MainScreenReminderIcon(
    private val urgent: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.DateRange,
            contentDescription = null,
            tint =
                if (urgent) {
                    // MainScreen passes urgent as daysUntil() <= 1, so reminders due today,
                    // tomorrow or already past take this tint.
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                },
        )
    }
}
