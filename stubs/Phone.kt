/*
 * Stands in for a phone's screen and touch, for the start command (StartRunner.kt) and the tests:
 * reads what the running activity's Compose screens show (their semantics tree, dialogs included),
 * taps, types into a field by its label, presses Back, types keys the way a wedge barcode scanner
 * does, and saves a screenshot. Time passes by running Robolectric's main looper, so screens,
 * animations and the app's own timers move on as they would on a phone.
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

class Phone(private val activity: Activity) {

    /** The Compose roots of every window on screen, the activity's first, then dialogs. */
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        val found = ArrayList<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        views.filterIsInstance<View>().filter { it.isShown }.forEach(::walk)
        return found
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> = roots().flatMap { root ->
        val top = if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode
        generateSequence(listOf(top)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .sortedWith(compareBy({ it.boundsInWindow.top }, { it.boundsInWindow.left }))
            .toList()
    }

    private fun SemanticsNode.text(): String =
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    private fun SemanticsNode.says(what: String, whole: Boolean): Boolean {
        val said = listOf(text(), config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ").orEmpty())
        return said.any { if (whole) it.trim().equals(what, true) else it.contains(what, true) }
    }

    /** What the screen shows, one line a text, top to bottom; a field shows as [label: value]. */
    fun screen(): String {
        settle()
        return roots().joinToString("\n----\n") { root ->
            val lines = ArrayList<String>()
            fun walk(n: SemanticsNode) {
                val edit = n.config.getOrNull(SemanticsProperties.EditableText)
                when {
                    edit != null -> lines += "[${n.children.joinToString(" ") { it.text() }.trim()}: $edit]"
                    n.text().isNotBlank() -> lines += n.text()
                    n.config.getOrNull(SemanticsActions.OnClick) != null ->
                        n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { lines += "(${it.joinToString(" ")})" }
                }
                if (edit == null) n.children.forEach(::walk)
            }
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
            lines.filterIndexed { i, s -> i == 0 || s != lines[i - 1] }.joinToString("\n")
        }
    }

    fun has(text: String): Boolean = nodes(merged = false).any { it.says(text, whole = false) }

    /** Taps the thing showing [text] (the whole text first, then a part of it). */
    fun tap(text: String) {
        settle()
        val all = nodes(merged = true)
        val hit = all.firstOrNull { it.says(text, true) && it.clickable() }
            ?: all.firstOrNull { it.says(text, true) }
            ?: all.firstOrNull { it.says(text, false) && it.clickable() }
            ?: all.firstOrNull { it.says(text, false) }
            ?: error("nothing on the screen says \"$text\"")
        // Else what a finger on its middle taps: the smallest clickable over that point (an overlay).
        val at = hit.boundsInWindow.center
        val target = generateSequence(hit) { it.parent }.firstOrNull { it.clickable() }
            ?: all.filter { it.clickable() && it.boundsInWindow.contains(at) }.minByOrNull { it.size.width * it.size.height }
            ?: error("\"$text\" can't be tapped; the screen shows:\n${screen()}")
        target.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    /** A disabled node (a read-only field under a clickable overlay) takes no tap. */
    private fun SemanticsNode.clickable() = config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in config

    /** Types [value] into the field labelled [label], replacing what it held. */
    fun type(label: String, value: String) {
        settle()
        val field = nodes(merged = true).firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null && it.says(label, false) }
            ?: error("no field labelled \"$label\"")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        settle()
    }

    /** Waits until [text] shows, up to [seconds] of real time. */
    fun waitFor(text: String, seconds: Long = 20) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" didn't show; the screen shows:\n${screen()}" }
            run(50)
        }
    }

    fun back() {
        (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Types [keys] then Enter, 20 ms apart, as a keyboard-wedge barcode scanner does. */
    fun scan(keys: String) {
        val map = android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD)
        var at = SystemClock.uptimeMillis()
        val events = keys.flatMap { c -> map.getEvents(charArrayOf(c)).orEmpty().toList() } +
            listOf(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER), KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        events.forEach { e ->
            if (e.action == KeyEvent.ACTION_DOWN) at += 20
            activity.dispatchKeyEvent(KeyEvent(at, at, e.action, e.keyCode, 0, e.metaState))
        }
        settle()
    }

    /** Saves what the activity's window shows as a PNG. */
    fun shot(file: File) {
        settle()
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Lets [millis] of the phone's time pass. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun run(millis: Long) {
        // A phone draws a frame each vsync as its time passes; Robolectric's unpaused choreographer
        // moves the clock on and draws at once when asked, so a screen that asks for a frame every
        // frame (an open menu keeps checking where its anchor is) would keep the looper busy forever.
        ShadowChoreographer.setPaused(true)
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            // Frames still to come go out now (a few: an open menu asks for one every frame), so the
            // app's frame clock is not left waiting on a vsync that nothing outside this phone brings.
            repeat(10) {
                val next = ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeNanos()
                if (next > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(next))
            }
        } finally {
            ShadowChoreographer.setPaused(false)
        }
        // A phone lays out each frame; Robolectric's windows only when asked, so content that
        // arrives later (a list, a tab row) would keep a size of zero.
        roots().forEach { it.measureAndLayoutForTest() }
        Thread.sleep(5)
    }

    /** Runs the phone until what it shows stops changing (calls to the backend have come back). */
    fun settle() {
        var last = ""
        var same = 0
        val end = System.currentTimeMillis() + 10_000
        while (same < 12 && System.currentTimeMillis() < end) {
            run(40)
            val all = nodes(merged = false)
            val now = all.joinToString("|") { it.text() + it.config.getOrNull(SemanticsProperties.EditableText) }
            // A spinning progress indicator says the screen is still at work (a call is out).
            val working = all.any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }
            if (now == last && !working) same++ else { same = 0; last = now }
        }
    }
}
