/*
 * Holds one shared composable lambda per field, so the UI can pass the same instance on every
 * recomposition instead of building a new one. Each field is typed with the composable slot it
 * fills: `@Composable () -> Unit` for plain content, or `@Composable RowScope.() -> Unit` for
 * button content. All fields are created together when the object is first touched. None is
 * reassigned afterwards, so callers may read them in any order. UiComposableSingletons and
 * ComposableSingletonsUiKt are other names of this object, whose lambdaN are its lambda_N.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas for the UI, each created once.
 */
object `ComposableSingletons$UiKt` {
    /**
     * Once created, this instance is kept by the object and never replaced. A composable that
     * takes it as a parameter therefore receives an identical value each time it recomposes, which
     * lets Compose treat that argument as unchanged and skip work that depends only on it.
     */
    internal val lambda_1: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close") }
    internal val lambda_2: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close") }
    internal val lambda_3: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close") }
    internal val lambda_4: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close") }
    internal val lambda_9: @Composable () -> Unit = { Text("Settings") }
    internal val lambda_10: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_d_settings), contentDescription = null) }
    // The storage explainer's title and text, then its two buttons.
    internal val lambda_11: @Composable () -> Unit = { Text("Allow access to your files") }
    internal val lambda_12: @Composable () -> Unit = {
        Text("To copy new files from folders on this phone, Android has to let this app read all files. Turn on all-files access for it in the settings, then come back.")
    }
    internal val lambda_13: @Composable RowScope.() -> Unit = { Text("Open settings") }
    internal val lambda_14: @Composable RowScope.() -> Unit = { Text("Not now") }
    // A watched folder's row: its icon, then the change-destination and stop-watching buttons.
    internal val lambda_51: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_d_folder), contentDescription = null) }
    internal val lambda_61: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_d_folder), contentDescription = null) }
    internal val lambda_62: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_d_pencil), contentDescription = "Change destination") }
    internal val lambda_63: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Stop watching") }
    internal val lambda_64: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_d_plus), contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Add a folder")
    }
    // An Ask source's icon.
    internal val lambda_95: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_d_document), contentDescription = null) }

    internal val lambda13 get() = lambda_13
    internal val lambda14 get() = lambda_14
    internal val lambda61 get() = lambda_61
    internal val lambda62 get() = lambda_62
    internal val lambda63 get() = lambda_63
    internal val lambda64 get() = lambda_64
    internal val lambda95 get() = lambda_95
}

internal typealias UiComposableSingletons = `ComposableSingletons$UiKt`
internal typealias ComposableSingletonsUiKt = `ComposableSingletons$UiKt`
