/*
 * Draws one lazy list row for an IndexEntry. The headline is the entry's name, the supporting line
 * comes from textWithLinks, and a click runs an AskScreenItemClick for the entry. First the scope
 * and index change flags are merged into dirty, and the row is skipped only when neither changed
 * and the composer is skipping. The click handler is stored in the composition and rebuilt when
 * the activity or item changes. Each startReplaceGroup has a matching endReplaceGroup, so adding
 * or removing one breaks the group structure.
 */
package app.fenrilin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

class AskScreenListItem(private val items: List<Any?>, private val activity: MainActivity) :
    Function4<LazyItemScope, Int, androidx.compose.runtime.Composer, Int, kotlin.Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: androidx.compose.runtime.Composer, changed: Int) {
        var dirty = changed
        androidx.compose.runtime.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // If the caller left both scope bits clear, the composer is asked whether the scope
        // changed: 0x4 means changed and 0x2 means the same.
        if ((dirty and 0x6) == 0) dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        // This works like the scope check, but for the index: 0x20 means changed and 0x10 means
        // the same.
        if ((dirty and 0x30) == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        // Example: the caller passes 0x80 and neither scope nor index changed, so dirty is 0x92
        // and the row can be skipped. A changed scope or index leaves 0x2 or 0x10 clear, so the
        // check fails and the row is drawn.
        if (!((dirty and 0x93) == 0x92 && composer.skipping)) {

            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            // The list must hold IndexEntry values; any other element throws ClassCastException
            // here.
            val item = items[index] as IndexEntry
            composer.startReplaceGroup(192509314)
            // Click handler is remembered per activity and entry
            composer.startReplaceGroup(-825050079)
            // The non-short-circuit or makes both checks always run, so both values are recorded
            // on every composition.
            val invalid = composer.changedInstance(activity) or composer.changed(item)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, as on the first composition.
            if (invalid || onClick === Composer.Empty) {
                onClick = AskScreenItemClick(activity, item)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            val modifier = Modifier.clickable(onClick = onClick as () -> kotlin.Unit)
            androidx.compose.material3.ListItem(
                headlineContent = rememberComposableLambda(-360107367, true, { headlineComposer: androidx.compose.runtime.Composer, headlineChanged: Int ->
                    if ((headlineChanged and 0x3) == 0x2 && headlineComposer.skipping) {
                        headlineComposer.skipToGroupEnd()
                    } else {
                        if (androidx.compose.runtime.isTraceInProgress()) {
                            androidx.compose.runtime.traceEventStart(-360107367, headlineChanged, -1, "app.fenrilin.android.AskScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Ui.kt:1078)")
                        }
                        androidx.compose.material3.Text(item.name, fontFamily = FontFamily.Monospace)
                        if (androidx.compose.runtime.isTraceInProgress()) {
                            androidx.compose.runtime.traceEventEnd()
                        }
                    }
                }) as (@Composable () -> kotlin.Unit),
                supportingContent = rememberComposableLambda(168877404, true, { supportingComposer: androidx.compose.runtime.Composer, supportingChanged: Int ->
                    if ((supportingChanged and 0x3) == 0x2 && supportingComposer.skipping) {
                        supportingComposer.skipToGroupEnd()
                    } else {
                        if (androidx.compose.runtime.isTraceInProgress()) {
                            androidx.compose.runtime.traceEventStart(168877404, supportingChanged, -1, "app.fenrilin.android.AskScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Ui.kt:1079)")
                        }
                        // Supporting text is rebuilt from the activity and entry each time this
                        // lambda runs, with the same monospace font as the headline.
                        androidx.compose.material3.Text(textWithLinks(activity, item), fontFamily = FontFamily.Monospace)
                        if (androidx.compose.runtime.isTraceInProgress()) {
                            androidx.compose.runtime.traceEventEnd()
                        }
                    }
                }) as (@Composable () -> kotlin.Unit),
                leadingContent = ComposableSingletonsUiKt.lambda95,
                modifier = modifier,
            )
            composer.endReplaceGroup()
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            // Nothing relevant changed and skipping is allowed, so the previously composed row is
            // kept.
            composer.skipToGroupEnd()
        }
    }
}
