package app.fenrilin.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.io.File

// Headline of a subfolder row in the folder browser.
internal class FolderBrowserSubfolderHeadline(
    private val file: File,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(file.name)
    }
}
