package app.fenrilin.android

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import java.io.File
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J21 Settings, J3 the Claude key and J22 the widgets, against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store get() = Store(ctx)
    private lateinit var a: MainActivity

    @Before fun signIn() {
        Stands.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val token = "settings-${System.nanoTime()}"
        Stands.stayPuller.tokens += token
        store.setStayPuller(Stands.stayPuller.url, token)
        store.setPod("google_drive", "Google Drive", "")
    }

    private fun open(intent: Intent = Intent(ctx, MainActivity::class.java), screen: Screen? = Screen.Settings) {
        ActivityScenario.launch<MainActivity>(intent).onActivity { a = it; if (screen != null) it.goTo(screen) }
    }

    /** Waits for [done], running what the app posted to the main thread meanwhile. */
    private fun until(ms: Long = 10_000, done: () -> Boolean) = compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun scrollTo(text: String) {
        compose.waitForIdle()
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) if (runCatching { lists[i].performScrollToNode(hasText(text)) }.isSuccess) break
        until { shown(text) }
    }

    private fun tap(text: String) { scrollTo(text); compose.onNodeWithText(text).performClick() }

    /** The switch of the row titled [title]. */
    private fun switchOf(title: String) = compose.onNodeWithText(title, useUnmergedTree = true).onSiblings().filterToOne(isToggleable())

    private fun flip(title: String) { scrollTo(title); switchOf(title).performClick(); compose.waitForIdle() }

    private fun uploadsNetwork() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("uploads").get()
        .single { !it.state.isFinished }.constraints.requiredNetworkType

    @Test fun eachSwitchChangesItsSettingAndWifiOnlyRestartsUploadsOnUnmeteredNetworks() {
        val note = File(ctx.cacheDir, "note.txt").apply { writeText("note") }
        UploadQueue.add(ctx, listOf(UploadItem(note.path, "Notes/note.txt", false)))
        open()
        flip("Read scans with Claude")
        assertFalse(store.claudeEnabled)
        assertFalse(store.claudeActive())
        flip("Rename scans")
        assertFalse(store.renameScans)
        flip("Reminder notifications")
        assertFalse(store.reminderNotifications)

        assertEquals(NetworkType.CONNECTED, uploadsNetwork())
        flip("Wi-Fi only")
        assertTrue(store.wifiOnly)
        switchOf("Wi-Fi only").assertIsOn()
        assertEquals(NetworkType.UNMETERED, uploadsNetwork())
        flip("Wi-Fi only")
        switchOf("Wi-Fi only").assertIsOff()
        assertEquals(NetworkType.CONNECTED, uploadsNetwork())
    }

    @Test fun aClaudeKeyIsKeptOnlyWhenClaudeAcceptsIt() {
        Stands.anthropic.keys += "sk-ant-good"
        store.claudeEnabled = false
        open()
        scrollTo("Claude API key")
        compose.onNode(hasSetTextAction()).performTextReplacement("sk-ant-wrong")
        tap("Connect")
        // The first call loads the whole Anthropic client into the sandbox, which takes a while.
        until(60_000) { shown("Claude didn't accept this API key", substring = true) }
        assertNull(store.prefs.getString("claudeKey", null))
        assertFalse(store.claudeEnabled)

        compose.onNode(hasSetTextAction()).performTextReplacement(" sk-ant-good ")
        tap("Connect")
        until(60_000) { store.prefs.getString("claudeKey", null) != null }
        assertEquals("sk-ant-good", store.prefs.getString("claudeKey", null))
        assertTrue(store.claudeEnabled)

        tap("Get a key")
        assertEquals("console.anthropic.com", shadowOf(a).nextStartedActivity.data!!.host)
    }

    @Test fun tappingEachWidgetOpensTheAppOnAskOrStartsAScan() {
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        fun tapWidget(provider: Class<out AppWidgetProvider>, layout: Int): Intent {
            widgets.getViewFor(widgets.createWidget(provider, layout)).performClick()
            return shadowOf(ctx as Application).nextStartedActivity
        }
        open(tapWidget(AskWidget::class.java, R.layout.widget_ask), screen = null)
        until { a.screen == Screen.Ask }

        GmsDocumentScanning.pdf = Uri.fromFile(File(ctx.cacheDir, "scan.pdf").apply { writeBytes("%PDF-1.4\n%%EOF\n".toByteArray()) })
        try {
            open(tapWidget(ScanWidget::class.java, R.layout.widget_scan), screen = null)
            until { shadowOf(a).lastIntentSenderRequest != null }
            assertNotNull(shadowOf(a).lastIntentSenderRequest.intentSender)
        } finally {
            GmsDocumentScanning.pdf = null
        }
    }
}
