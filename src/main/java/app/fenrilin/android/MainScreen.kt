/*
 * Home: the scan button, the upcoming reminders (the first few, or all of them), the recent
 * activity header with the upload status, the strip of recent scans and, with a StayPuller
 * account, the pod's most recent files with a way into Files.
 */
package app.fenrilin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** How many reminders Home shows before "Show all N". */
private const val REMINDERS_SHOWN = 3

@Composable
fun MainScreen(activity: MainActivity, modifier: Modifier) {
    val store = activity.store
    // Read so that a change in the stored scans, reminders or queue redraws Home.
    activity.version
    val reminders = Reminders.upcoming(activity)
    val scans = store.scans()
    val showAllReminders = remember { mutableStateOf(false) }
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item {
            PodButton(
                onClick = MainScreenScanClick(activity),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            ) { Text("Scan a document") }
        }
        val shown = if (showAllReminders.value) reminders else reminders.take(REMINDERS_SHOWN)
        items(shown, key = { it.id }) { r ->
            // Due today or tomorrow, or already past: the days the reminder notifications buzz.
            val urgent = r.daysUntil() <= 1
            ListItem(
                headlineContent = { MainScreenReminderHeadline(r)() },
                supportingContent = { MainScreenReminderSupporting(r, urgent)() },
                leadingContent = { MainScreenReminderIcon(urgent)() },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                modifier = Modifier.clickable(onClick = MainScreenReminderClick(activity, r)),
            )
        }
        if (reminders.size > REMINDERS_SHOWN) {
            item { MainScreenShowAllRemindersItem(showAllReminders, reminders)(this) }
        }
        item { MainScreenRecentActivityHeader(store, store.folders(), activity)(this) }
        item { RecentScansRow(scans, activity, store)(this) }
        if (store.usingStayPuller()) {
            val list = activity.recentFiles.value
            item { with(RecentFilesItem(activity.recentFiles, list, activity)) { invoke() } }
            if (list != null) items(list.size) { i -> EntryItemContent(list, activity)(this, i) }
            item { with(FilesButtonItem(activity)) { invoke() } }
        }
    }
}
