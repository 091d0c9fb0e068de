/*
 * Renders one example string as text inside a button row. It skips when bit 0x10 is set, bit 0x1
 * is clear and the composer allows skipping. It reports trace events only while tracing is active.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.RowScope

internal class AskScreenExampleText(private val example: String) :
    Function3<RowScope, androidx.compose.runtime.Composer, Int, kotlin.Unit> {
    override fun invoke(scope: RowScope, composer: androidx.compose.runtime.Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(-1148164157, changed, -1, "app.fenrilin.android.AskScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Ui.kt:1112)")
        }
        androidx.compose.material3.Text(example)
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
