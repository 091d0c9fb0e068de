package app.fenrilin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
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

class UiFolderBrowserInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure4x9x8x7x8(
    private val items: List<File>,
    private val clearRow: ListItemColors,
    private val dirDelegate: MutableState<File>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The low bits 0x6 track the scope: when unset, ask the composer and store 0x4 for changed
        // or 0x2 for unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 track the index the same way, 0x20 for changed and 0x10 for unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip only when both parameters are known unchanged and the composer is in skipping mode;
        // any change recomposes the row.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632_812_321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Index must be within items; the lazy list supplies it.
            val file = items[index]
            // Unlike the other row, this one shows a trailing arrow and its headline takes only
            // the file.
            ListItem(
                headlineContent = UiFolderBrowserClosure4x1x2x1x2x2(file),
                trailingContent = {
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null
                    )
                },
                colors = clearRow,
                modifier =
                    Modifier.clickable(onClick = UiFolderBrowserClosure4x1x2x1x2x1x1(file, dirDelegate)),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
