/*
 * Exercises the in-app update flow against a local StudyServer: the offer shown at startup, a
 * manual check that finds the same version or fails, a server with no manifest, and the check
 * started from the reader's settings. serve starts the server with an optional update and writes
 * its manifest URL into the app_update preferences; launch then runs MainActivity inside an
 * ActivityScenario. assertInstallerOpened checks the installer intent and that the cached download
 * equals the served bytes. FileProvider's static cache is cleared before each test.
 */
package com.obvinor

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.random.Random
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StudyServer

/** The app update against the stubs/ server, which serves the version it is started with. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * An empty rule, because launch() starts the activity only after serve has written the update
     * URL.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Null until serve runs, so stop only acts when a server was started.
     */
    private var server: StudyServer? = null
    /**
     * Lazy, so it is written into this test's tmp on first use; the fixed seed gives the same 4096
     * bytes on each run.
     */
    private val apk by lazy { File(tmp.root, "app.apk").apply { writeBytes(Random(7).nextBytes(4096)) } }

    /** Serves [versionCode] (none: no update manifest) and points the app's update setting at it. */
    private fun serve(versionCode: Long?) {
        // The version name is 1.<code>.0, so serving 2 offers 1.2.0 (2), as the texts below
        // expect.
        val update = versionCode?.let { StudyServer.Update(it, "1.$it.0", apk) }
        val started = StudyServer(0, "secret", update).start()
        server = started
        // commit stores the URL before the activity is launched and reads it.
        context.getSharedPreferences("app_update", 0).edit()
            .putString("url", "http://127.0.0.1:${started.port}/app/latest.json").commit()
    }

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps each authority's roots for the process; Robolectric gives every test
        // a new data directory, so the roots of an earlier test must go.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun stop() { server?.stop() }

    /**
     * onActivity runs block on the main thread, and use closes the scenario afterwards.
     */
    private fun launch(block: (MainActivity) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity(block) }

    private fun assertInstallerOpened(activity: MainActivity) {
        // The app's next started activity must be a view intent for an APK served through the
        // app's file provider authority.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.obvinor.fileprovider", intent.data!!.authority)
        // The cached file name carries version code 2, so this check fits only tests that serve
        // version 2.
        assertArrayEquals(apk.readBytes(), File(context.cacheDir, "updates/study-reader-2.apk").readBytes())
    }

    @Test
    fun aNewerVersionIsOfferedAndUpdateAppOpensTheInstaller() {
        // Serving 2 is newer than the installed 1.0.0 (1), so the offer appears without tapping
        // Check update.
        serve(2)
        launch { activity ->
            rule.waitForText("Update available")
            rule.waitForText("1.2.0 (2) is ready. Tap once, then confirm Android install.")
            rule.tap("Update app")
            rule.waitForText("Installer opened. Confirm install in Android.")
            assertInstallerOpened(activity)
        }
    }

    @Test
    fun theSameVersionIsUpToDateAndAFailureSaysWhy() {
        // Serving the installed version code 1 must report up to date.
        serve(1)
        launch {
            rule.tap("Check update")
            rule.waitForText("App is up to date. Installed 1.0.0 (1).")
            // With the server stopped the next check fails; only the message prefix is matched
            // because the cause text is not fixed here.
            server!!.stop()
            rule.tap("Check update")
            rule.waitForText("Update check failed:", substring = true)
        }
    }

    @Test
    fun aServerWithoutAnUpdateAnswersNotFound() {
        // With no update the server has no manifest, and the message names the HTTP status and
        // path.
        serve(null)
        launch {
            rule.tap("Check update")
            rule.waitForText("Update check failed: update server answered HTTP 404 for /app/latest.json")
        }
    }

    @Test
    fun theReaderChecksDownloadsAndOpensTheInstaller() {
        serve(2)
        launch { activity ->
            rule.pick(activity, File(tmp.root, "a.txt").apply { writeText("Some text.") })
            rule.waitForText("Some text.")
            rule.tap("Aa")
            rule.tap("Check app update")
            rule.waitForText("Installer opened for 1.2.0. Confirm install in Android.")
            assertInstallerOpened(activity)
        }
    }
}
