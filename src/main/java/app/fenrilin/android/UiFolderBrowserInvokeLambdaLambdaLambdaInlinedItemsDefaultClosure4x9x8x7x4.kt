package app.fenrilin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import java.io.File

class UiFolderBrowserInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure4x9x8x7x4(
    private val items: List<File>,
    private val clearRow: ListItemColors,
    private val dirDelegate: MutableState<File>,
    private val activity: MainActivity,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 carry the scope's change state; when the caller left them unset (0), ask the
        // composer and record 0x4 for changed or 0x2 for unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for the index: 0x20 if it changed, 0x10 if it is unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The row is skipped only when scope and index are both known unchanged (0x2 and 0x10 set,
        // 0x80 clear) and the composer allows skipping.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632_812_321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // The index comes from the lazy list and must lie within items, otherwise this throws.
            val file = items[index]
            // Clicking the row hands the file and the directory state to the click closure.
            ListItem(
                headlineContent = UiFolderBrowserClosure4x1x2x1x1x2(activity, file),
                colors = clearRow,
                modifier =
                    Modifier.clickable(onClick = UiFolderBrowserClosure4x1x2x1x1x1x1(file, dirDelegate)),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
