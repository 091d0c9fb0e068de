/*
 * The account side of the app: ConnectScreen while nothing is connected (the StayPuller sign-in
 * with its code, or a GitHub token), AccountScreen (who is signed in, the plan, the pod's
 * connections, sign out), the bell sheet with its rows and the pod-status sheet the top bar opens.
 * Store values are not Compose state, so these read activity.version to redraw when prefs change.
 */
package app.fenrilin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.fenrilin.android.MainActivity.SignIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A small spinner beside muted text, used for each waiting state of the connect flow.
 */
@Composable
private fun Waiting(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Shown until a pod is connected: the StayPuller sign-in as it stands, and the GitHub token. */
@Composable
fun ConnectScreen(activity: MainActivity, modifier: Modifier) {
    // Remembered in this composition only, so the typed token, the busy flag and the error reset
    // when the screen leaves composition.
    var token by remember { mutableStateOf("") }
    var connecting by remember { mutableStateOf(false) }
    var tokenProblem by remember { mutableStateOf<String?>(null) }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        PageIntro("Your scans, files and notes, kept in your own Storage Pod.")
        PodCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Overline("StayPuller account")
                // Each sign-in state has its own content; Idle and Failed both call startSignIn,
                // so a retry starts a new sign-in.
                when (val s = activity.signIn) {
                    SignIn.Idle -> {
                        Text("Sign in with your StayPuller account. You approve this phone in your browser.")
                        PodButton(onClick = { activity.startSignIn() }, modifier = Modifier.fillMaxWidth()) { Text("Sign in") }
                    }
                    // Starting shows only a spinner, so no second start can be triggered while a
                    // code is being fetched.
                    SignIn.Starting -> Waiting("Getting a sign-in code…")
                    is SignIn.Code -> {
                        Text("Approve this phone with the code:")
                        Text(s.code.userCode, style = MaterialTheme.typography.headlineSmall)
                        // The approval URL is shown in full text up to two lines and opens in the
                        // browser when tapped.
                        TextButton(onClick = { activity.openInBrowser(s.code.completeUrl) }) {
                            Text(s.code.completeUrl, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        Waiting("Waiting for your approval…")
                        PodOutlinedButton(onClick = { activity.cancelSignIn() }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
                    }
                    // Signed in but no pod yet: the user can open the connections page or sign
                    // out, while the waiting row stays shown.
                    SignIn.NeedsPod -> {
                        Text("You're signed in. Now choose where your Storage Pod lives on the connections page.")
                        Waiting("Waiting for your Storage Pod…")
                        PodButton(onClick = { activity.openConnectionsPage() }, modifier = Modifier.fillMaxWidth()) { Text("Open connections") }
                        PodOutlinedButton(onClick = { activity.signOut() }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
                    }
                    is SignIn.Failed -> {
                        Text(s.message, color = MaterialTheme.colorScheme.error)
                        PodButton(onClick = { activity.startSignIn() }, modifier = Modifier.fillMaxWidth()) { Text("Try again") }
                    }
                }
            }
        }
        PodCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Overline("Or use GitHub")
                Text(
                    "Keep your Storage Pod in a private GitHub repository, with a fine-grained access token.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = token, onValueChange = { token = it }, singleLine = true,
                    label = { Text("GitHub token") }, visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shown only when non-null; each Connect press clears it before connecting again.
                tokenProblem?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                if (connecting) Waiting("Connecting…")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PodOutlinedButton(onClick = { activity.openTokenPage() }, modifier = Modifier.weight(1f)) { Text("Create a token") }
                    // connecting and tokenProblem change before connect is called; the callback
                    // sets connecting back to false and replaces the message with what it reports,
                    // so reporting null clears it.
                    PodButton(onClick = {
                        connecting = true
                        tokenProblem = null
                        activity.connect(token) { problem -> connecting = false; tokenProblem = problem }
                    }, modifier = Modifier.weight(1f)) { Text("Connect") }
                }
            }
        }
    }
}

/** Who is signed in, the plan, where the pod lives, and signing out. */
@Composable
fun AccountScreen(activity: MainActivity, modifier: Modifier) {
    activity.version // redraw when the store changes
    val store = activity.store
    // Chooses the account layout and keys the effect, so the plan is fetched again whenever the
    // account kind switches.
    val stayPuller = store.usingStayPuller()
    LaunchedEffect(stayPuller) {
        // With no account the effect ends and plan keeps its previous value.
        val (server, token) = activity.account() ?: return@LaunchedEffect
        // The plan request runs on the IO dispatcher; its result is assigned back in the effect's
        // own context.
        activity.plan = withContext(Dispatchers.IO) { planOrFallback(activity, server, token) }
    }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PodCard(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty email becomes null for the avatar, and the title falls back to "Signed
                // in".
                Avatar(store.email.ifEmpty { null }, size = 48, contentDescription = "Your account")
                Column(Modifier.weight(1f)) {
                    Text(store.email.ifEmpty { "Signed in" }, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        if (stayPuller) "StayPuller account" else "GitHub · ${store.owner ?: ""}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        if (stayPuller) {
            PodCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Overline("Plan")
                    // "free" shows as Free plan with the paid-plans button; any other value is
                    // capitalized, e.g. "pro" gives "Pro plan".
                    Text(if (activity.plan == "free") "Free plan" else "${activity.plan.replaceFirstChar { it.uppercase() }} plan",
                        style = MaterialTheme.typography.titleSmall)
                    if (activity.plan == "free") {
                        PodOutlinedButton(onClick = { activity.openBilling() }, modifier = Modifier.fillMaxWidth()) { Text("Paid plans →") }
                    }
                }
            }
            PodCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Overline("Storage Pod")
                    // podPlace is read from prefs on each redraw; without it the card says "Not
                    // connected yet".
                    Text(store.prefs.getString("podPlace", null) ?: "Not connected yet", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Choose where your Storage Pod lives, or reconnect it, on the connections page.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                    PodOutlinedButton(onClick = { activity.openConnectionsPage() }, modifier = Modifier.fillMaxWidth()) { Text("Open connections") }
                    PodOutlinedButton(onClick = { activity.showAddDrive() }, modifier = Modifier.fillMaxWidth()) { Text("Use a USB drive") }
                }
            }
        }
        // One button for both account kinds; only its label depends on stayPuller.
        PodButton(onClick = { activity.signOutOrDisconnect() }, modifier = Modifier.fillMaxWidth()) {
            Text(if (stayPuller) "Sign out" else "Disconnect")
        }
    }
}

/** The bell's sheet: what needs attention, then the coming deadlines. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BellSheet(activity: MainActivity, bell: Bell?) {
    // Dismissing only clears activity.showBell.
    ModalBottomSheet(onDismissRequest = { activity.showBell = false }) {
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            // && binds before ||, so a null bell or a bell with both lists empty shows one
            // message, and return@LazyColumn adds nothing more.
            if (bell == null || bell.attention.isEmpty() && bell.reminders.isEmpty()) {
                item {
                    Text("Nothing needs you right now.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
                }
                return@LazyColumn
            }
            // Each group gets its header only when it has entries, so an empty group leaves no
            // empty header.
            if (bell.attention.isNotEmpty()) {
                item { Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) { Overline("Needs attention") } }
                // One lazy item per entry; BellSheetRowItem is given the list and the activity,
                // then called with the item scope and the index.
                items(bell.attention.size, contentType = BellSheetContentTypeFn(BellSheetNullFn, bell.attention)) {
                    BellSheetRowItem(bell.attention, activity)(this, it)
                }
            }
            if (bell.reminders.isNotEmpty()) {
                item { Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) { Overline("Coming up") } }
                items(bell.reminders.size, contentType = BellSheetRowsContentTypeFn(BellSheetRowsNullFn, bell.reminders)) {
                    BellSheetRowItem(bell.reminders, activity)(this, it)
                }
            }
            // A trailing label only when more is above zero.
            if (bell.more > 0) item { BellSheetMoreLabel(bell)(this) }
        }
    }
}

/** One bell line, red when late and amber when it warns; a tap opens its page on StayPuller. */
@Composable
fun BellRow(activity: MainActivity, item: BellItem) {
    // late is checked first, so an item both late and warning shows in the error color.
    val tone = when {
        item.late -> MaterialTheme.colorScheme.error
        item.warn -> pod.warning
        else -> MaterialTheme.colorScheme.onSurface
    }
    ListItem(
        headlineContent = { Text(item.text, color = tone, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        supportingContent = if (item.meta.isEmpty()) null else { { Text(item.meta) } },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(enabled = item.href.isNotEmpty()) {
            activity.showBell = false
            activity.openWebPath(item.href)
        },
    )
}

/** The pod-status sheet: where the pod lives and how its uploads stand. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PodStatusSheet(activity: MainActivity) {
    activity.version // redraw when the store changes
    val store = activity.store
    ModalBottomSheet(onDismissRequest = { activity.showPodStatus = false }) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Overline("Storage Pod")
            // The same pod text as the account screen, with the stored place for the account
            // sign-in and the owner for GitHub.
            Text(
                if (store.usingStayPuller()) store.prefs.getString("podPlace", null) ?: "Not connected yet"
                else "GitHub · ${store.owner ?: ""}",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                when (val n = store.queueCount) {
                    0 -> "Everything is uploaded."
                    1 -> "1 file waiting to upload."
                    else -> "$n files waiting to upload."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The last error is shown only while the store holds one.
            store.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            if (store.usingStayPuller()) {
                // Closes the sheet before opening the connections page.
                PodOutlinedButton(onClick = { activity.showPodStatus = false; activity.openConnectionsPage() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Open connections")
                }
            }
        }
    }
}
