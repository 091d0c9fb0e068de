package app.fenrilin.android

import androidx.compose.runtime.MutableState
import java.io.File

// Click on the folder browser's "up" row: show that folder.
internal class UiFolderBrowserClosure4x1x2x1x1x1x1(
    private val file: File,
    private val dir: MutableState<File>,
) : () -> Unit {
    override fun invoke() {
        dir.value = file
    }
}
