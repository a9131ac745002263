/*
 * Stands in for a phone's screen and touch, for the start command (StartRunner.kt) and the tests:
 * reads what the running activity's Compose screens show (their semantics tree, dialogs included,
 * and a toast while it shows), taps or long-presses, types into a field by its label, scrolls,
 * presses Back, types keys the way a wedge barcode scanner does, and saves a screenshot. Touch and
 * keys go to the topmost window, as on a phone. Time passes by running Robolectric's main looper,
 * so screens, animations and the app's own timers move on as they would on a phone; an activity
 * the app starts for itself (a firm switch restarts MainActivity) takes over the screen.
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
import android.view.WindowManager.LayoutParams
import android.widget.Toast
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
import kotlin.math.abs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

class Phone(private var activity: Activity) {

    /** The windows on screen, bottom first: the activity's, then the dialogs, sheets and menus over it. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        return views.filterIsInstance<View>().filter { it.isShown }
    }

    private fun View.flags() = (layoutParams as? LayoutParams)?.flags ?: 0

    /** The windows a finger reaches, top first: down to the first that takes every touch (a dialog, an open menu). */
    private fun touchable(): List<View> = windows().reversed().let { top ->
        top.take(top.indexOfFirst { it.flags() and (LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0 } + 1).ifEmpty { top }
    }

    /** The window that gets keys and Back: the topmost that takes focus. */
    private fun focused(): View = windows().last { it.flags() and LayoutParams.FLAG_NOT_FOCUSABLE == 0 }

    /** The Compose roots of [windows]. */
    private fun roots(windows: List<View> = windows()): List<ViewRootForTest> {
        val found = ArrayList<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        windows.forEach(::walk)
        return found
    }

    private fun nodes(merged: Boolean, roots: List<ViewRootForTest> = roots()): List<SemanticsNode> = roots.flatMap { root ->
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

    /**
     * The node that shows [text] in the topmost window a finger reaches that shows it, and that
     * window's nodes: the whole text first, then a part of it; of each, what [likely] picks first.
     * Only nodes that [keep] takes count. "Debit #2" is the second "Debit" from the top.
     */
    private fun find(text: String, keep: (SemanticsNode) -> Boolean = { true }, likely: (SemanticsNode) -> Boolean = { true }): Pair<SemanticsNode, List<SemanticsNode>> {
        val n = text.substringAfterLast(" #", "").toIntOrNull()
        val label = if (n != null) text.substringBeforeLast(" #") else text
        touchable().forEach { window ->
            val all = nodes(merged = true, roots(listOf(window)))
            listOf(true, false).flatMap { whole -> all.filter { keep(it) && it.says(label, whole) }.let { listOf(it.filter(likely), it) } }
                .firstOrNull { it.size >= (n ?: 1) }?.let { return it[(n ?: 1) - 1] to all }
        }
        error(if (nodes(merged = true).any { keep(it) && it.says(label, false) }) "\"$text\" is behind a dialog or menu; the screen shows:\n${screen()}"
            else "nothing on the screen says \"$text\"")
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
        } + toast().let { if (it != null) "\n----\ntoast: $it" else "" }
    }

    fun has(text: String): Boolean = nodes(merged = false).any { it.says(text, whole = false) } || toast()?.contains(text, true) == true

    /** Taps the thing showing [text] (the whole text first, then a part of it). */
    fun tap(text: String) {
        settle()
        val (hit, all) = find(text) { SemanticsActions.OnClick in it.config }
        val at = hit.boundsInWindow.center
        val own = generateSequence(hit) { it.parent }.toList()
        // What shows the text, or else the switch or checkbox on its row.
        val mine = own.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: all.filter { SemanticsProperties.ToggleableState in it.config && it.boundsInWindow.let { b -> b.top < hit.boundsInWindow.bottom && hit.boundsInWindow.top < b.bottom } }
                .minByOrNull { abs(it.boundsInWindow.center.x - at.x) }
        // Else what a finger on its middle taps: the smallest clickable over that point (an overlay
        // on a read-only field).
        val target = mine?.takeIf { it.enabled() }
            ?: all.filter { it.clickable() && it !in own && it.boundsInWindow.contains(at) }.minByOrNull { it.size.width * it.size.height }
            ?: error(if (mine != null) "\"$text\" is disabled" else "\"$text\" can't be tapped; the screen shows:\n${screen()}")
        target.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    /** Presses and holds the thing showing [text] (a long press). */
    fun hold(text: String) {
        settle()
        val hit = find(text) { SemanticsActions.OnLongClick in it.config }.first
        val target = generateSequence(hit) { it.parent }.firstOrNull { SemanticsActions.OnLongClick in it.config && it.enabled() }
            ?: error("\"$text\" takes no long press")
        target.config[SemanticsActions.OnLongClick].action?.invoke()
        settle()
    }

    private fun SemanticsNode.enabled() = SemanticsProperties.Disabled !in config

    private fun SemanticsNode.clickable() = config.getOrNull(SemanticsActions.OnClick) != null && enabled()

    /** Types [value] into the field labelled [label] ("Debit #2": the second), replacing what it held. */
    fun type(label: String, value: String) {
        settle()
        val field = find(label, keep = { SemanticsActions.SetText in it.config }).first
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        settle()
    }

    /** Scrolls the lists of the top window down until [text] shows. */
    fun scroll(text: String) {
        repeat(100) {
            settle()
            val top = roots(touchable())
            if (nodes(merged = false, top).any { it.says(text, false) }) return
            val list = nodes(merged = true, top).firstOrNull { node ->
                node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.let { it.value() < it.maxValue() } == true &&
                    SemanticsActions.ScrollBy in node.config
            } ?: error("\"$text\" didn't show at the end of the lists; the screen shows:\n${screen()}")
            list.config[SemanticsActions.ScrollBy].action?.invoke(0f, list.size.height * 0.8f)
        }
    }

    /** Waits until [text] shows, up to [seconds] of real time. */
    fun waitFor(text: String, seconds: Long = 20) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" didn't show; the screen shows:\n${screen()}" }
            run(50)
        }
    }

    /** Presses Back: the topmost window takes it, so an open dialog, sheet or menu closes first. */
    fun back() {
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { focused().dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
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
            focused().dispatchKeyEvent(KeyEvent(at, at, e.action, e.keyCode, 0, e.metaState))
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

    private var toasts = 0
    private var toastUntil = 0L

    /** The text of the toast showing now, if one is. */
    private fun toast(): String? {
        val latest = ShadowToast.getLatestToast() ?: return null
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            toastUntil = SystemClock.uptimeMillis() + if (latest.duration == Toast.LENGTH_LONG) 3500 else 2000
        }
        return ShadowToast.getTextOfLatestToast().takeIf { SystemClock.uptimeMillis() < toastUntil && !shadowOf(latest).isCancelled }
    }

    /** A phone starts the app's own activity that the app asks for, and ends the one that finished (switching firm restarts MainActivity). */
    private fun follow() {
        val app = RuntimeEnvironment.getApplication()
        val next = shadowOf(app).peekNextStartedActivity()?.takeIf { it.component?.packageName == app.packageName } ?: return
        shadowOf(app).nextStartedActivity
        val old = activity
        activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        if (old.isFinishing) (ShadowActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }
            .get(shadowOf(old)) as ActivityController<*>).pause().stop().destroy()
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
            follow()
            // Frames still to come go out now (a few: an open menu asks for one every frame), so the
            // app's frame clock is not left waiting on a vsync that nothing outside this phone brings.
            repeat(10) {
                val next = ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeNanos()
                if (next > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(next))
            }
        } finally {
            ShadowChoreographer.setPaused(false)
        }
        toast()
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
