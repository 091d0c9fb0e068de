/*
 * Shows load status for the collections list through LoadState, with retry reloading collections.
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CollectionsScreenStateItem(
    private val loaded: MainActivity.Loaded<List<StayPuller.Collection>>,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Empty follows only a null value, so a loaded empty list does not count as empty.
        LoadState(
            loading = loaded.loading,
            problem = loaded.problem,
            empty = loaded.value == null,
            emptyText = "",
            retry = remember(activity) { { activity.loadCollections() } },
        )
    }
}
