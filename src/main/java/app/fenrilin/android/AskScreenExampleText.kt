/*
 * Renders one example string as text inside a button row.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AskScreenExampleText(private val example: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(example)
    }
}
