package app.fenrilin.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class UiMainScreenClosure1x2x1x3(
    private val showAllRemindersDelegate: MutableState<Boolean>,
    private val reminders: List<Reminder>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Bits 0x11 carry the change state here; 0x10 with bit 0x1 clear means nothing changed, so
        // the group can be skipped.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    808_208_704,
                    changed,
                    -1,
                    "app.fenrilin.android.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Ui.kt:323)",
                )
            }
            TextButton(
                onClick = { showAllRemindersDelegate.value = !showAllRemindersDelegate.value },
                modifier =
                    Modifier.padding(horizontal = 8.dp),
            ) {
                // The label follows the state: "Show fewer" when all are shown, otherwise the
                // total, for example "Show all 7" for seven reminders.
                Text(
                    if (showAllRemindersDelegate.value) {
                        "Show fewer"
                    } else {
                        "Show all ${reminders.size}"
                    },
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
