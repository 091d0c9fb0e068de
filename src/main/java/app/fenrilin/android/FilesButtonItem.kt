/*
 * Shows a single lazy list item, a padded text button that resets the activity's files directory
 * and then navigates to the Files screen.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Text button that opens the Files screen at its root directory. */
            internal class FilesButtonItem(
                private val activity: MainActivity,
            ) {

                @Composable
                operator fun LazyItemScope.invoke() {
                    // The directory is set before goTo, so the screen is already pointed at the
                    // new directory when the navigation happens.
                    TextButton(
                        onClick = { activity.filesDir = ""; activity.goTo(Screen.Files) },
                        modifier = Modifier.padding(horizontal = 8.dp),
                    ) { Text("Explore Files") }
                        }
        }
