/*
 * Collections: the pod's collections as tiles, with the Web button that opens them on the site,
 * and, once one is opened (MainActivity.openCollection), that collection's files. The bar's back
 * arrow and system back close an open collection (FenriLinApp).
 */
package app.fenrilin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CollectionsScreen(activity: MainActivity, modifier: Modifier) {
    val open = activity.openCollection
    if (open != null) {
        CollectionScreen(activity, open, modifier)
        return
    }
    val loaded = activity.collections
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { CollectionsWebButton(activity)() } }
        item { CollectionsScreenStateItem(loaded, activity)(this) }
        items(loaded.value.orEmpty(), key = { it.id }) { c ->
            PodCard(Modifier.fillMaxWidth().clickable(onClick = CollectionItemOpenAction(activity, c))) {
                CollectionItemRow(c)()
            }
        }
    }
}

/** One collection's files; a file the pod no longer has shows as missing. */
@Composable
private fun CollectionScreen(activity: MainActivity, id: String, modifier: Modifier) {
    val loaded = activity.collection
    // The detail of the collection opened before this one is not shown under this one's title.
    val detail = loaded.value?.takeIf { it.id == id }
    LazyColumn(modifier.fillMaxSize()) {
        item { LoadState(loaded.loading, loaded.problem, detail == null, "") { activity.showCollection(id) } }
        if (detail != null) {
            items(detail.files.size) { i -> CollectionScreenItemContent(detail.files, activity)(this, i) }
        }
    }
}
