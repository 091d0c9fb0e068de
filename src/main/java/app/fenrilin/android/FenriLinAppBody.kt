package app.fenrilin.android

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class FenriLinAppBody(
    private val connected: Boolean,
    private val activity: MainActivity,
    private val viewing: MainActivity.Viewer?,
    private val asking: Boolean,
    private val paying: MainActivity.PayTarget?,
    private val inSettings: Boolean,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Only vertical insets are applied to the signed-in screens, so they keep their full
        // width.
        val mod = Modifier.padding(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding())
        // Order sets priority: without a connection nothing else shows, and a PDF being viewed
        // wins over ask, pay and settings.
        when {
            // The connect screen takes the full padding, horizontal insets included.
            !connected -> ConnectScreen(activity, Modifier.padding(padding))
            viewing != null -> PdfViewer(viewing, mod)
            asking -> AskScreen(activity, mod)
            paying != null -> PayScreen(activity, paying, mod)
            inSettings -> SettingsScreen(activity, mod)
            else -> MainScreen(activity, mod)
        }
    }
}
