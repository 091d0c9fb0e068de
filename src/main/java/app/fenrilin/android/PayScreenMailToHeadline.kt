package app.fenrilin.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Headline of the e-mail row: the address payments go to. */
internal class PayScreenMailToHeadline(private val info: PaymentInfo) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(info.mailTo)
    }
}
