package app.fenrilin.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MainScreenShowAllRemindersItem(
    private val showAllReminders: MutableState<Boolean>,
    private val reminders: List<Reminder>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = { showAllReminders.value = !showAllReminders.value },
            modifier =
                Modifier.padding(horizontal = 8.dp),
        ) {
            // The label follows the state: "Show fewer" when all are shown, otherwise the
            // total, for example "Show all 7" for seven reminders.
            Text(
                if (showAllReminders.value) {
                    "Show fewer"
                } else {
                    "Show all ${reminders.size}"
                },
            )
        }
    }
}
