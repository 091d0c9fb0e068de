package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

/**
 * Draws one list row per index, splitting each pair into label and value.
 */
class PayScreenCodeRow(
    private val items: List<Pair<String, String>>,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid index into items; the pair gives the overline label and the headline
        // value.
        val (label, value) = items[index]
        ListItem(
            headlineContent = { PayScreenCodeHeadline(value)() },
            overlineContent = { PayScreenCodeOverline(label)() },
            trailingContent = { PayScreenCodeCopyButton(activity, label, value)() },
        )
    }
}
