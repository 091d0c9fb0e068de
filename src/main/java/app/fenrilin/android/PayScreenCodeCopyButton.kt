package app.fenrilin.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Trailing button of a reference-code row: copies the code under its label. */
internal class PayScreenCodeCopyButton(
    private val activity: MainActivity,
    private val label: String,
    private val value: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { activity.copyToClipboard(label, value) }) { Text("Copy") }
    }
}
