/*
 * Draws one lazy list entry by passing the activity and the BellItem at the index to BellRow.
 * Any element that is not a BellItem throws on the cast.
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class BellSheetRowItem(private val items: List<Any?>, private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as BellItem
        BellRow(activity, item)
    }
}
