package com.zenritia.eva

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: the app on a fresh install, against the stand-in server. Prints the screen and saves eva-start.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class EvaStart {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule only reads its
     * tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Host.startProviders()
        println("Stand-in server at ${Host.server.url}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            println(compose.onRoot(useUnmergedTree = true).printToString())
            // The path is relative to the directory the tests run in.
            val png = File("target/eva-start.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Sized to the decor view. NATIVE graphics mode is what gives real pixels to draw
                // into.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality of 100 has no effect.
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Saved ${png.absolutePath}")
        }
    }
}
