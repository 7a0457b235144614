package vip.avyra.speedtest

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.AvyraStub
import vip.avyra.speedtest.ui.SpeedtestStrings

/**
 * The run command's launcher (left out of `mvn test`): starts the stand-in, launches MainActivity
 * against it, taps the labels of -Dtaps (comma-separated) in order, waiting while the app works,
 * then prints the screen's texts and saves a screenshot (-Dscreenshot). -Dqualifiers sets the
 * screen, TV and language as Robolectric's qualifiers do.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        // A missing or blank qualifiers property keeps Robolectric's defaults.
        System.getProperty("qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        val stub = AvyraStub(System.getProperty("stub.port", "0").toInt()).apply { start(0, false) }
        val activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent().putExtra(MainActivity.EXTRA_API_BASE_URL, "http://127.0.0.1:${stub.listeningPort}"),
        ).setup().get()
        // The app counts as busy while servers load or a test is measuring.
        val busy = { Screen.texts().any { it == SpeedtestStrings.loadingServers || it == SpeedtestStrings.measuring } }
        Screen.waitWhile(busy = busy)
        // Empty entries are skipped, so an unset taps property just captures the first screen.
        for (label in System.getProperty("taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("Tap: $label")
            Screen.tap(label)
            Screen.waitWhile(busy = busy)
        }
        println("Screen:\n  " + Screen.texts().joinToString("\n  "))
        val root = activity.window.decorView
        // The bitmap takes the main window's size. Every window, including a dialog, is drawn into
        // it in WindowManagerGlobal's order.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in WindowManagerGlobal.getInstance().windowViews) {
            canvas.save()
            // Each window is centred on the main one, so the main window gets offset 0 and a
            // dialog sits in the middle as on screen.
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        // Defaults to target/screen.png.
        val file = File(System.getProperty("screenshot", "target/screen.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        stub.stop()
    }
}
