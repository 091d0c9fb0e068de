/*
 * Draws the pay screen's e-mail row: the address as the headline under an "Email" overline, an
 * envelope icon, and a Copy button. The button puts the address on the clipboard under the label
 * "Payment address".
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * List row for the email payment address, with a button that copies info.mailTo to the clipboard.
 */
internal class PayScreenMailToItem(
    private val info: PaymentInfo,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ListItem(
            headlineContent = { PayScreenMailToHeadline(info)() },
            overlineContent = { Text("Email") },
            leadingContent = { Icon(Icons.Default.Email, contentDescription = null) },
            trailingContent = {
                TextButton(onClick = { activity.copyToClipboard("Payment address", info.mailTo) }) {
                    // PayScreen adds this row only when mailTo is non-empty, so the button never
                    // copies an empty address.
                    Text("Copy")
                }
            },
        )
    }
}
