/*
 * Draws one lazy list entry by passing the activity and the BellItem at the index to BellRow
 * inside a replaceable group. The scope and index change flags are merged into dirty first. When
 * neither changed and the composer is skipping, the previously composed row is kept. Any element
 * that is not a BellItem throws on the cast.
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope

class BellSheetRowItem(private val items: List<Any?>, private val activity: MainActivity) :
    Function4<LazyItemScope, Int, androidx.compose.runtime.Composer, Int, kotlin.Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: androidx.compose.runtime.Composer, changed: Int) {
        var dirty = changed
        androidx.compose.runtime.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        if ((dirty and 0x6) == 0) dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        if ((dirty and 0x30) == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        if (!((dirty and 0x93) == 0x92 && composer.skipping)) {
            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            val item = items[index] as BellItem
            composer.startReplaceGroup(2008031315)
            BellRow(activity, item)
            composer.endReplaceGroup()
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
