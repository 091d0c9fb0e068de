/*
 * Draws the Wi-Fi only row. The switch shows store.wifiOnly and hands each change to
 * MainActivity.setWifiOnly, and the row holds no state of its own. The caller's item reads
 * version, so the row recomposes when the prefs change.
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsWifiOnlyItem(
    private val store: Store,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ListItem(
            headlineContent = { Text("Wi-Fi only") },
            supportingContent = { Text("Upload files only over Wi-Fi.") },
            trailingContent = {
                Switch(
                    checked = store.wifiOnly,
                    onCheckedChange = remember(activity) { activity::setWifiOnly },
                )
            },
        )
    }
}
