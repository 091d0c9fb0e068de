package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

/**
 * Draws one list row per index, splitting each pair into label and value.
 */
class UiPayScreenLambdaLambdaInlinedItemsDefaultClosure147x146x4(
    private val items: List<Pair<String, String>>,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        // p2 must be a valid index into items; the pair gives the overline label and the headline
        // value.
        val (label, value) = items[p2]
        ListItem(
            headlineContent = { UiPayScreenClosure1x1x4x1(value)() },
            overlineContent = { UiPayScreenClosure1x1x4x2(label)() },
            trailingContent = { UiPayScreenClosure1x1x4x3(activity, label, value)() },
        )
    }
}
