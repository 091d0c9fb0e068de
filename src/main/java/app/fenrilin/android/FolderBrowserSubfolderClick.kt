package app.fenrilin.android

import androidx.compose.runtime.MutableState
import java.io.File

// Click on a subfolder row in the folder browser: open that subfolder.
internal class FolderBrowserSubfolderClick(
    private val file: File,
    private val dir: MutableState<File>,
) : () -> Unit {
    override fun invoke() {
        dir.value = file
    }
}
