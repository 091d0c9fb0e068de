/*
 * The pay screen for a bill found in a scan: who is paid and how much, then each way to pay that
 * the scan gave: the payment site, the phone number, the reference codes to quote, the address
 * payments are mailed to, and the payee's own instructions. Nothing is paid from here: each row
 * opens the browser or the dialler, or copies a value.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Builds the list from top to bottom. Every row after the header appears only when its field is
 * non-empty, so a bill that gave only a phone number shows just the header and the phone row.
 */
@Composable
fun PayScreen(activity: MainActivity, target: MainActivity.PayTarget, modifier: Modifier = Modifier) {
    val info = target.payment
    LazyColumn(modifier.fillMaxSize()) {
        item {
            // The headline falls back to "Pay this bill" when no payee was found. The supporting
            // line joins the amount and the reminder's due date with a middle dot, for example
            // "Amount due: 42.10 · Due 12 May", and is left out when both are missing.
            ListItem(
                overlineContent = { Text(target.title) },
                headlineContent = {
                    Text(info.payee.ifEmpty { "Pay this bill" }, style = MaterialTheme.typography.titleLarge)
                },
                supportingContent = {
                    val due = listOfNotNull(
                        info.amountDue.takeIf { it.isNotEmpty() }?.let { "Amount due: $it" },
                        target.reminder?.let { "Due ${it.dateLabel()}" },
                    )
                    if (due.isNotEmpty()) Text(due.joinToString(" \u00b7 "))
                },
            )
        }
        // The URL itself is the headline. Open hands it to activity.openPaymentSite unchanged.
        if (info.onlineUrl.isNotEmpty()) {
            item {
                ListItem(
                    headlineContent = { Text(info.onlineUrl) },
                    overlineContent = { Text("Pay online") },
                    leadingContent = { Icon(Icons.Default.Language, contentDescription = null) },
                    trailingContent = { TextButton(onClick = { activity.openPaymentSite(info.onlineUrl) }) { Text("Open") } },
                )
            }
        }
        // Call passes the number, exactly as found in the scan, to activity.dial.
        if (info.phone.isNotEmpty()) {
            item {
                ListItem(
                    headlineContent = { Text(info.phone) },
                    overlineContent = { Text("Pay by phone") },
                    leadingContent = { Icon(Icons.Default.Call, contentDescription = null) },
                    trailingContent = { TextButton(onClick = { activity.dial(info.phone) }) { Text("Call") } },
                )
            }
        }
        // Makes one row for each reference code, and none when the list is empty.
        // PayScreenDefaultContentType gives every row a null content type. No key is passed, so
        // rows are told apart by position.
        items(
            info.codes.size,
            contentType = PayScreenCodesContentType(
                PayScreenDefaultContentType, info.codes,
            ),
        ) { index -> PayScreenCodeRow(info.codes, activity)(this, index) }
        // The e-mail row only copies the address. Nothing here starts sending a message.
        if (info.mailTo.isNotEmpty()) {
            item { PayScreenMailToItem(info, activity)(this) }
        }
        // This is the only row with bottom padding, which leaves space below the last item of the
        // list.
        if (info.instructions.isNotEmpty()) {
            item {
                ListItem(
                    headlineContent = { Text(info.instructions) },
                    overlineContent = { Text("Instructions") },
                    leadingContent = { Icon(Icons.Default.Info, contentDescription = null) },
                    modifier = Modifier.padding(bottom = 16.dp),
                )
            }
        }
    }
}
