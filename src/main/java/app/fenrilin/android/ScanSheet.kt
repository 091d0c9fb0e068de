/*
 * The sheet of one scan (previewScan, set by a tap on its thumbnail): its thumbnail, title and
 * reading state, and what can be done with it: open it in the viewer, share it, have it read
 * again, add the contact the reading found (or dismiss the offer), pay the bill it found, and put
 * its key dates in the calendar.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows nothing unless a scan is being previewed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanSheet(activity: MainActivity) {
    // The sheet exists only while previewScan holds an id; close sets it back to null, which
    // removes the sheet on the next composition.
    val id = activity.previewScan ?: return
    // Read so that the reading finishing, or an offer being handled, redraws the sheet.
    activity.version
    // An id the store no longer knows shows no sheet, and previewScan is left as it is.
    val scan = activity.store.scan(id) ?: return
    val close = { activity.previewScan = null }
    // An empty title falls back to the file name without ".pdf", e.g. "bill.pdf" shows "bill";
    // this is the same rule as the thumbnail's caption.
    val title = scan.title.ifEmpty { scan.name.removeSuffix(".pdf") }
    // Once contactHandled is set, no contact row shows, even if the scan still holds contact JSON.
    val contact = if (scan.contactHandled) null else scan.contact?.let { ScannedContact.fromJson(it) }
    val payment = PaymentInfo.fromJson(scan.payment)
    // Every reminder from Reminders.all whose scanId is this scan's id gets its own row below.
    val dates = Reminders.all(activity).filter { it.scanId == scan.id }
    ModalBottomSheet(onDismissRequest = close) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null label draws no badge. Tapping the thumbnail opens the viewer without
                // closing the sheet, unlike Pay.
                ScanThumbnail(scan, null) { activity.openViewer(scan) }
                Column(Modifier.padding(start = 16.dp)) {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    // claude holds the reading state. "reading" and "failed" show as text;
                    // anything else shows the page count, e.g. 1 gives "1 page" and 3 gives "3
                    // pages".
                    val state = when (scan.claude) {
                        "reading" -> "Reading\u2026"
                        "failed" -> "Couldn't be read"
                        else -> if (scan.pages == 1) "1 page" else "${scan.pages} pages"
                    }
                    Text(state, style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = { activity.openViewer(scan) }) { Text("Open") }
                OutlinedButton(onClick = { activity.shareScan(scan) }) { Text("Share") }
                // Read again shows only while Claude reading is active and this scan isn't already
                // being read, so a reading in progress can't be started again from here.
                if (activity.store.claudeActive() && scan.claude != "reading") {
                    OutlinedButton(onClick = { activity.readAgain(scan) }) { Text("Read again") }
                }
            }
            if (contact != null) {
                ListItem(
                    overlineContent = { Text("Contact") },
                    headlineContent = { Text(contact.label) },
                    supportingContent = {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { activity.addToContacts(scan) }) { Text("Add to contacts") }
                            TextButton(onClick = { activity.dismissContact(scan) }) { Text("Dismiss") }
                        }
                    },
                )
            }
            if (payment != null) {
                // The headline joins the non-empty values of payee and amountDue with a dot, e.g.
                // "A" and "42.00" give "A · 42.00". With both empty it falls back to the title.
                ListItem(
                    overlineContent = { Text("Bill") },
                    headlineContent = { Text(listOf(payment.payee, payment.amountDue).filter { it.isNotEmpty() }.joinToString(" \u00b7 ").ifEmpty { title }) },
                    supportingContent = {
                        TextButton(onClick = { close(); activity.openPay(title, null, payment) }) { Text("Pay") }
                    },
                )
            }
            // Add to calendar leaves the sheet open, so several dates can be added one after
            // another.
            dates.forEach { r ->
                ListItem(
                    overlineContent = { Text(r.dateLabel()) },
                    headlineContent = { Text(r.description) },
                    supportingContent = {
                        TextButton(onClick = { activity.addToCalendar(r) }) { Text("Add to calendar") }
                    },
                )
            }
        }
    }
}
