package app.fenrilin.android

import androidx.compose.runtime.MutableState
import java.io.File

// Click on the folder browser's "up" row: show that folder.
internal class FolderBrowserUpClick(
    private val file: File,
    private val dir: MutableState<File>,
) : () -> Unit {
    override fun invoke() {
        dir.value = file
    }
}
