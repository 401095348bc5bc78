package icu.ccicc.jslab.sync

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandInWatch

/**
 * The start (README): MainActivity with the stand-in watch connected, run by
 * `mvn test -Dtest=StartApp`. Prints what the first screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val app = StandInApp {
        StandInWatch.scripts["hello.js"] = "console.log(\"你好\")\n"
        StandInWatch.scripts["clock.ui.js"] = "export default { time: Date.now() }\n"
    }

    @Test
    fun start() {
        app.ready()
        val texts = mutableListOf<String>()
        // Walks the tree depth first, so texts print in tree order; content descriptions go in
        // brackets so they can be told apart from visible text.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        collect(app.compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== first screen (${app.link.device?.name}, ${app.link.phase}) ==")
        texts.forEach(::println)
        val view = app.compose.activity.window.decorView
        // The window is drawn on the UI thread; the class's NATIVE graphics mode is what gives the
        // canvas real pixels instead of a blank bitmap.
        app.compose.runOnUiThread {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, which under Maven is the module root,
            // so the file lands beside the build output.
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: target/start-screen.png")
    }
}
