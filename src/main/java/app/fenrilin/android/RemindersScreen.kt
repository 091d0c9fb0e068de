/*
 * The Reminders screen and the reminder sheet. The screen lists the upcoming reminders (the last
 * week's open ones and everything ahead), each with how soon and when, the scan it came from, and
 * its actions: done, add to the calendar and, where the scan named a way to pay, pay. The sheet
 * shows the one reminder named by MainActivity.openReminder (set by a Home row or a reminder
 * notification) with the same actions; closing it sets openReminder back to null.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RemindersScreen(activity: MainActivity, modifier: Modifier) {
    // Read so that a reminder marked done, or made from a scan, redraws the list (the prefs
    // listener bumps it).
    activity.version
    val reminders = Reminders.upcoming(activity)
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (reminders.isEmpty()) {
            item {
                Text(
                    "No reminders. Due dates, renewals and other dates found in your scans show up here.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        items(reminders, key = { it.id }) { r ->
            Card(Modifier.fillMaxWidth()) { ReminderDetails(activity, r) }
        }
    }
}

/** The sheet for the reminder in MainActivity.openReminder; nothing while it is null or gone. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReminderSheet(activity: MainActivity) {
    val id = activity.openReminder ?: return
    activity.version
    val r = Reminders.find(activity, id) ?: return
    ModalBottomSheet(onDismissRequest = { activity.openReminder = null }) {
        ReminderDetails(activity, r)
    }
}

/**
 * One reminder with its actions. Actions that lead elsewhere close the sheet first (a no-op on
 * the Reminders screen); markReminderDone closes it itself.
 */
@Composable
private fun ReminderDetails(activity: MainActivity, r: Reminder) {
    // Due today or tomorrow, or already past: the same rule as the Home rows.
    val urgent = r.daysUntil() <= 1
    val scan = activity.store.scan(r.scanId)
    val payment = PaymentInfo.fromJson(r.payment)
    Column(Modifier.padding(16.dp)) {
        Text(r.description, style = MaterialTheme.typography.titleMedium)
        Text(
            "${r.whenLabel()} \u00b7 ${r.dateLabel()}",
            color = if (urgent) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A scan still on the phone opens in the viewer; otherwise its file in the pod.
        if (scan != null || r.scanPath != null) {
            TextButton(onClick = {
                activity.openReminder = null
                if (scan != null) activity.openViewer(scan) else r.scanPath?.let(activity::openPodFile)
            }) { Text("From \u201c${r.scanTitle}\u201d") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { activity.markReminderDone(r) }) { Text("Done") }
            TextButton(onClick = {
                activity.openReminder = null
                activity.addToCalendar(r)
            }) { Text("Add to calendar") }
            if (payment != null) {
                TextButton(onClick = {
                    activity.openReminder = null
                    activity.openPay(r.scanTitle.ifEmpty { r.description }, r, payment)
                }) { Text("Pay") }
            }
        }
    }
}
