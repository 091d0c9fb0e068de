/*
 * Draws one lazy list entry by passing the activity and the BellItem at the index to BellRow.
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class BellSheetRowItem(private val items: List<BellItem>, private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        BellRow(activity, item)
    }
}
