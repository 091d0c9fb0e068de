package app.fenrilin.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.io.File

// Headline of the folder browser's "up" row: the parent folder, below the phone's storage root.
internal class FolderBrowserUpHeadline(
    private val activity: MainActivity,
    private val file: File,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("Up to ${activity.relativeToRoot(file).ifEmpty { "Phone" }}")
    }
}
