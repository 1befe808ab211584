/*
 * Checks that MainActivity started with an ACTION_VIEW intent whose data is a file URI opens that
 * file: a plain text file is written to a temporary folder and the test waits for its contents on
 * screen. The activity is launched by ActivityScenario, so the compose rule is created empty.
 */
package com.obvinor

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchIntentTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun viewIntentOpensItsFile() {
        val file = File(tmp.root, "launched.txt").apply { writeText("Opened from another app.") }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file))
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForText("Opened from another app.")
        }
    }
}
