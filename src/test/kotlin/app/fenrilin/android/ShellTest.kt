package app.fenrilin.android

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J1: the app opens on Connect until signed in, the drawer reaches every destination, back steps up. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var a: MainActivity

    private val inDrawer = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun open(): ActivityScenario<MainActivity> {
        Stands.start()
        return ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)).onActivity { a = it }
    }

    private fun connect() {
        val token = "shell-${System.nanoTime()}"
        Stands.start()
        Stands.stayPuller.tokens += token
        Store(ctx).setStayPuller(Stands.stayPuller.url, token)
        Store(ctx).setPod("google_drive", "Google Drive", "")
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Whether the bar (anything outside the drawer sheet) shows exactly [text]. */
    private fun titled(text: String) =
        compose.onAllNodes(hasText(text) and !inDrawer).fetchSemanticsNodes().isNotEmpty()

    @Test fun opensOnConnectUntilSignedInThenOnHome() {
        val first = open()
        compose.waitUntil(10_000) { shown("Sign in with your StayPuller account") }
        assertFalse(compose.onAllNodes(hasText("Scan a document")).fetchSemanticsNodes().isNotEmpty())
        assertEquals(0, compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Navigation menu"))).fetchSemanticsNodes().size)

        first.close()
        connect()
        open()
        compose.waitUntil(10_000) { shown("Scan a document") && titled("Home") }
    }

    @Test fun theDrawerReachesEveryDestinationAndTheTitleFollows() {
        connect()
        open()
        var before = "Home"
        listOf(
            "Search and ask" to Screen.Ask, "Files" to Screen.Files, "Collections" to Screen.Collections,
            "Shared" to Screen.Shared, "Reminders" to Screen.Reminders, "Tidbits" to Screen.Tidbits,
            "Account" to Screen.Account, "Settings" to Screen.Settings, "Home" to Screen.Home,
        ).forEach { (label, screen) ->
            compose.waitUntil(10_000) { titled(before) }
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Navigation menu").performClick()
            compose.onNode(hasText(label) and inDrawer).performScrollTo().performClick()
            compose.waitUntil(10_000) { a.screen == screen && titled(label) && !titled(before) }
            before = label
        }
    }

    @Test fun backLeavesACollectionOrASubFolderFirst() {
        connect()
        open()
        compose.waitUntil(10_000) { titled("Home") }
        compose.runOnUiThread { a.goTo(Screen.Collections); a.showCollection("trips") }
        compose.waitUntil(10_000) { titled("Collection") }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(10_000) { titled("Collections") }
        assertNull(a.openCollection)

        // System back does the same as the bar's arrow; in Files it goes up one folder.
        compose.runOnUiThread { a.goTo(Screen.Files); a.loadFiles("Docs/Tax") }
        compose.waitUntil(10_000) { titled("Tax") }
        compose.runOnUiThread { a.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { titled("Docs") }
        assertEquals(Screen.Files, a.screen)
    }
}
