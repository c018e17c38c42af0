package com.renreren.cockpit.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as the README gives it (not part of the test run): launches MainActivity with
 * the providers' stand-in up, prints the texts of the splash and of the chat's first screen, and
 * writes a PNG of each to target/.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = appCompose()

    @Test fun start() {
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(800)
        // CockpitRoot draws the splash last, over the screen beneath it: only its nodes show.
        show("splash", "cockpit-splash.png") { it.drop(1) }
        compose.mainClock.autoAdvance = true
        compose.started()
        show("chat", "cockpit-chat.png") { it }
    }

    private fun show(screen: String, png: String, shown: (List<SemanticsNode>) -> List<SemanticsNode>) {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        // A closed drawer has no area on screen.
        shown(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().children)
            .filter { it.boundsInWindow.width > 0 }.forEach(::collect)
        println("== $screen ==")
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }

        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target", png)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  PNG: ${file.absolutePath}")
    }
}
