/*
 * Finds Compose content by walking each window's view tree down to its Compose roots and
 * collecting their merged semantics nodes, so dialog buttons are found too. tap runs a node's
 * click action and then advances the main looper. waitWhile alternates real sleeps with looper
 * advances, so work on other threads and its posted results both progress.
 */
package vip.avyra.speedtest

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Reads and taps the Compose screen of every window (a dialog is a window of its own) under Robolectric. */
object Screen {
    fun nodes(): List<SemanticsNode> =
        WindowManagerGlobal.getInstance().windowViews.flatMap(::roots).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    fun texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun node(label: String): SemanticsNode =
        nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } && SemanticsActions.OnClick in node.config }

    fun tap(label: String) {
        node(label).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Advances Robolectric's paused main looper by 50 ms, running posted work and delays due in
     * that span.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Idles the main looper while busy() holds, up to the timeout. */
    fun waitWhile(timeoutSeconds: Long = 120, busy: () -> Boolean) {
        // The timeout only ends the wait; it does not fail. Callers assert on the screen
        // afterwards.
        val end = System.nanoTime() + timeoutSeconds * 1_000_000_000L
        idle()
        while (busy() && System.nanoTime() < end) {
            Thread.sleep(50)
            idle()
        }
    }

    /**
     * Recurses through view groups and stops at each Compose root.
     */
    private fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
