package com.obvinor

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here (README): launches MainActivity, with the file
 * named by -Dstart.file as its VIEW intent's data when given, prints the texts on screen and saves
 * a screenshot to target/start/screen.png. Not a test: Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("start.file")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.fromFile(File(it).absoluteFile)
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            // Let the start-up work (update check, opening the given file) finish.
            rule.waitUntil(20_000) {
                texts().none { t -> t == "Reading..." || t.startsWith("Parsing") || t == "Checking for updates..." }
            }
            rule.waitForIdle()
            println("---- screen texts ----")
            texts().forEach { println(it) }
            val shot = File("target/start/screen.png").apply { parentFile?.mkdirs() }
            runCatching {
                shot.outputStream().use { out ->
                    rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                println("---- screenshot: ${shot.absolutePath}")
            }.onFailure { println("---- no screenshot on this machine: ${it.message}") }
        }
    }

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
}
