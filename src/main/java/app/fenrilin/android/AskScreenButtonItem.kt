/*
 * Draws one example suggestion in a lazy list as a TextButton with 12dp horizontal padding,
 * labelled by AskScreenExampleText. Tapping it runs an AskScreenButtonClick built from the
 * example, the submit callback and the shared text state. That handler is stored in the
 * composition and rebuilt when the example or submit changes. The scope and index flags are merged
 * the same way as in the other item renderers, and the item is skipped only when both are
 * unchanged.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AskScreenButtonItem(
    private val items: List<Any?>,
    private val submit: (String) -> kotlin.Unit,
    private val textDelegate: androidx.compose.runtime.MutableState<String>,
) : Function4<LazyItemScope, Int, androidx.compose.runtime.Composer, Int, kotlin.Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: androidx.compose.runtime.Composer, changed: Int) {
        var dirty = changed
        androidx.compose.runtime.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        if ((dirty and 0x6) == 0) dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        if ((dirty and 0x30) == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        if (!((dirty and 0x93) == 0x92 && composer.skipping)) {
            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            // The list must hold Strings; any other element throws ClassCastException here.
            val example = items[index] as String
            composer.startReplaceGroup(-1074198080)
            // Click handler is remembered per example and submit callback
            composer.startReplaceGroup(-2112860978)
            val invalid = composer.changed(example) or composer.changed(submit)
            var onClick = composer.rememberedValue()
            // The handler is built on the first composition, when Composer.Empty is returned, or
            // whenever a checked input changed.
            if (invalid || onClick === Composer.Empty) {
                onClick = AskScreenButtonClick(example, submit, textDelegate)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            androidx.compose.material3.TextButton(
                onClick = onClick as () -> kotlin.Unit,
                modifier = Modifier.padding(horizontal = 12.dp),
                content = rememberComposableLambda(-1148164157, true, AskScreenExampleText(example)) as (@Composable RowScope.() -> kotlin.Unit),
            )
            composer.endReplaceGroup()
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
