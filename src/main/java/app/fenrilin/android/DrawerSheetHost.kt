/*
 * Builds the navigation drawer's sheet as one scrolling column: a header showing the store's
 * email, then destination rows made by a local helper, then two rows that open pages outside the
 * Screen set. Every row launches drawerState.close() on the given scope and then calls into
 * activity. Because launch returns at once, navigation begins while the drawer is still animating
 * shut. A row is highlighted only when its target equals current.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Drawer content: the signed-in user row (avatar + email) and the primary + utility
// nav (Home · Search and ask · Files · Collections · Shared · Reminders · Tidbits ·
// Account · Settings), followed by Connections and Support. Each item closes the
// drawer when clicked.

@Composable
internal fun DrawerSheetHost(
    scope: CoroutineScope,
    drawerState: DrawerState,
    activity: MainActivity,
    current: Screen,
) {
    ModalDrawerSheet {
        // Scrolling keeps the lower rows reachable when the screen is too short for the header and
        // all eleven rows.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Signed-in user header.
            Row(Modifier.padding(horizontal = 24.dp, vertical = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty email is passed to Avatar as null rather than as an empty string.
                Avatar(activity.store.email.ifEmpty { null }, size = 40, contentDescription = "Your account")
                Spacer(Modifier.width(14.dp))
                // The same empty email shows as "Signed in" here, and a long address is cut to one
                // line with an ellipsis instead of wrapping.
                Text(activity.store.email.ifEmpty { "Signed in" }, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The label serves as both the row text and the icon's content description. selected
            // compares current with target, so at most one of these rows is highlighted. A click
            // queues the drawer close and then navigates right away.
            val item: @Composable (String, Int, Screen) -> Unit = { label, icon, target ->
                NavigationDrawerItem(label = { Text(label) }, icon = { Icon(painterResource(icon), contentDescription = label, modifier = DrawerIconSize) }, selected = current == target, onClick = { scope.launch { drawerState.close() }; activity.goTo(target) })
            }
            // These rows appear in the order of the calls, so reordering the calls reorders the
            // drawer.
            item("Home", R.drawable.ic_d_home, Screen.Home)
            item("Search and ask", R.drawable.ic_d_search, Screen.Ask)
            item("Files", R.drawable.ic_d_folder, Screen.Files)
            item("Collections", R.drawable.ic_d_layers, Screen.Collections)
            item("Shared", R.drawable.ic_d_share, Screen.Shared)
            item("Reminders", R.drawable.ic_d_clock, Screen.Reminders)
            item("Tidbits", R.drawable.ic_d_note, Screen.Tidbits)
            // The divider splits the content sections from Account and Settings.
            HorizontalDivider(Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
            item("Account", R.drawable.ic_d_users, Screen.Account)
            item("Settings", R.drawable.ic_d_settings, Screen.Settings)
            // Connections / Support open the pages that own them.
            NavigationDrawerItem(label = { Text("Connections") }, icon = { Icon(painterResource(R.drawable.ic_d_plug), contentDescription = "Connections", modifier = DrawerIconSize) }, selected = false, onClick = { scope.launch { drawerState.close() }; activity.openConnectionsPage() }, modifier = Modifier.padding(horizontal = 12.dp))
            // Support goes to a web path, not a Screen, so selected is fixed at false and this row
            // is never highlighted.
            NavigationDrawerItem(label = { Text("Support") }, icon = { Icon(painterResource(R.drawable.ic_d_help), contentDescription = "Support", modifier = DrawerIconSize) }, selected = false, onClick = { scope.launch { drawerState.close() }; activity.openWebPath("/support") }, modifier = Modifier.padding(horizontal = 12.dp))
            // The bottom spacer leaves room after the last row when the column is scrolled to its
            // end.
            Spacer(Modifier.height(16.dp))
        }
    }
}
