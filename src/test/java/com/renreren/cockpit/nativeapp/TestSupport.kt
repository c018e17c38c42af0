package com.renreren.cockpit.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.renreren.cockpit.nativeapp.data.CockpitSettings
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import standin.ProviderStandIn

val app: CockpitApplication get() = ApplicationProvider.getApplicationContext()

/**
 * Before the app starts: the providers' stand-in is up and the settings are the defaults, changed
 * by [settings] (DataStore keeps one instance per process, so they would carry over).
 */
class AppRule(private val settings: (CockpitSettings) -> CockpitSettings = { it }) : ExternalResource() {
    override fun before() {
        ProviderStandIn.start()
        // FileProvider keeps its roots in a static map, and each test has its own cache folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        runBlocking { app.settingsRepository.update { settings(CockpitSettings()) } }
    }
}

typealias AppCompose = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun appCompose(): AppCompose = createAndroidComposeRule<MainActivity>()

fun settingsNow(): CockpitSettings = runBlocking { app.settingsRepository.settings.first() }

/** Waits for a condition fed by other threads, letting the main looper's delayed work run. */
fun AppCompose.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }
}

fun AppCompose.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for a snackbar to go, as it covers the buttons at the bottom. */
fun AppCompose.waitGone(text: String) = waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Past the splash, on the chat's first screen. */
fun AppCompose.started(): AppCompose = apply {
    waitFor { onAllNodesWithText("Cockpit Multi-IA").fetchSemanticsNodes().isEmpty() }
}

fun AppCompose.openFromDrawer(label: String) {
    onNodeWithContentDescription("Menu").performClick()
    onNodeWithText(label).performClick()
}

/** Answers the document picker that the screen opened with a file of this content. */
fun AppCompose.pickDocument(name: String, content: String) {
    val file = File(app.cacheDir, "exports/$name").apply { parentFile!!.mkdirs(); writeText(content) }
    val uri: Uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** The text of the file that the screen shared through a chooser. */
fun AppCompose.sharedFileText(): String {
    var chooser: Intent? = null
    waitFor { shadowOf(activity).nextStartedActivityForResult?.intent?.also { chooser = it } != null }
    @Suppress("DEPRECATION")
    val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    @Suppress("DEPRECATION")
    val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    return app.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
}
