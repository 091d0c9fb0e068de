package app.fenrilin.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Headline of a reference-code row: the code itself. */
internal class PayScreenCodeHeadline(private val value: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(value)
    }
}
