package app.fenrilin.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Overline of a reference-code row: what the code is, e.g. "Account number". */
internal class PayScreenCodeOverline(private val label: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(label)
    }
}
