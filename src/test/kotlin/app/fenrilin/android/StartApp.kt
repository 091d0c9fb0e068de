/*
 * Launches MainActivity as a launcher tap would, under Robolectric with native graphics on a
 * 400x800 dp xhdpi screen. It then prints every text, editable text and content description in the
 * Compose semantics tree and writes a PNG of the root to target/screen.png. Stands.start runs
 * first, so the system properties that point the app's clients at local servers are set before any
 * client reads them. The androidx startup provider then runs by hand before the activity launches.
 */
package app.fenrilin.android

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): brings up the stand-ins, launches MainActivity from the launcher as a
 * user would, prints the text the screen shows and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Stands.start()
        // What the system does when the app's process starts: its manifest's startup provider runs.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.fenrilin.android.androidx-startup")
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // An ACTION_MAIN, CATEGORY_LAUNCHER intent aimed at MainActivity, the same intent a
        // launcher tap delivers.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(ctx, MainActivity::class.java.name)
        // use closes the scenario, ending the activity, when the block exits, including on
        // failure.
        ActivityScenario.launch<MainActivity>(launch).use {
            compose.waitForIdle()
            // The matcher accepts every node and reads the unmerged tree, so children merged into
            // a parent are listed on their own. Content descriptions are bracketed to tell them
            // apart from text.
            val shown = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
                        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
                }.filter { it.isNotBlank() }
            println("---- the screen shows ----")
            shown.forEach(::println)
            // The relative path resolves against the process's working directory, and the target
            // directory must already exist for the stream to open.
            val png = File("target/screen.png")
            png.outputStream().use {
                // PNG is lossless, so the quality value of 100 has no effect.
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("---- screenshot: ${png.absolutePath} ----")
            // Fails only if the screen showed no text or description at all.
            assertTrue(shown.isNotEmpty())
        }
    }
}
