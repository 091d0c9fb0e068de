/*
 * The drive picker: the USB drives showAddDrive() found (activity.driveCandidates), one to pick and
 * a label for it; adding goes through AddDriveAction to activity.addDrive.
 */
package app.fenrilin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** Shown while [MainActivity.driveCandidates] is not null. */
@Composable
fun DrivePicker(activity: MainActivity) {
    val candidates = activity.driveCandidates ?: return
    var picked by remember(candidates) { mutableStateOf(candidates.firstOrNull()) }
    var label by remember(candidates) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { activity.driveCandidates = null },
        title = { Text("Keep your Storage Pod on a USB drive") },
        text = {
            Column {
                if (candidates.isEmpty()) Text("No USB drive found. Plug one in and try again.")
                for (c in candidates) {
                    ListItem(
                        headlineContent = { Text(c.name) },
                        supportingContent = {
                            Text(if (c.existingFiles == 0) "Empty" else "${c.existingFiles} file(s) already in its Storage Pod folder")
                        },
                        leadingContent = { RadioButton(selected = picked == c, onClick = { picked = c }) },
                        modifier = Modifier.clickable { picked = c },
                    )
                }
                if (candidates.isNotEmpty()) {
                    OutlinedTextField(
                        value = label,
                        onValueChange = { label = it },
                        singleLine = true,
                        label = { Text("Name (optional)") },
                        placeholder = { picked?.let { Text(it.name) } },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(enabled = picked != null, onClick = { picked?.let { AddDriveAction(activity)(it, label) } }) {
                Text("Add drive")
            }
        },
        dismissButton = { TextButton(onClick = { activity.driveCandidates = null }) { Text("Cancel") } },
    )
}
