/*
 * The start command: stands in for a phone's screen and touch (Phone.kt). It starts the backend
 * stand-in (stubs/backend) from a seed file, points the app at it, launches MainActivity under
 * Robolectric as a phone would, then does the steps of a plain step file one by one, printing what
 * the screen shows after each. With no step file it prints the first screen.
 *
 *   ./build.sh test -Dtest=StartRunner -Dseed=stubs/backend/seed-example.json -Dsteps=my-steps.txt
 *
 * Steps, one a line; '#' starts a comment, but '#N' after a text names the Nth one that shows it
 * (top to bottom), e.g. "tap Scan #2", "type Debit #2 = 400". Taps and typing go to the topmost
 * window (an open dialog, sheet or menu); a switch or checkbox is tapped by the text of its row.
 *   tap <text>              tap what shows <text>
 *   hold <text>             press and hold (long press) what shows <text>
 *   type <label> = <text>   type <text> into the field labelled <label>
 *   wait <text>             wait until <text> shows (a toast too)
 *   scroll <text>           scroll the lists down until <text> shows
 *   back                    press Back (an open dialog, sheet or menu closes first)
 *   scan <keys>             type <keys> and Enter as a wedge barcode scanner does
 *   print                   print the screen's text (every step does this too)
 *   shot <file.png>         save a screenshot
 */
package stubs

import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.MainActivity
import com.galdavio.pos.data.remote.ApiClient
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartRunner {

    @Test
    fun run() {
        val seed = File(System.getProperty("seed") ?: "stubs/backend/seed-example.json")
        val steps = System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }
        // The app's HTTP log would drown the screens.
        java.util.logging.Logger.getLogger("okhttp3.OkHttpClient").level = java.util.logging.Level.WARNING
        Backend(seed).use { backend ->
            ApiClient.setBaseUrl(backend.url)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { activity ->
                    val phone = Phone(activity)
                    show("start", phone.screen())
                    steps.orEmpty().map { it.replace(Regex("#(?!\\d).*"), "").trim() }.filter { it.isNotEmpty() }.forEach { step ->
                        val (verb, rest) = step.split(' ', limit = 2).let { it[0].lowercase() to it.getOrElse(1) { "" }.trim() }
                        when (verb) {
                            "tap" -> phone.tap(rest)
                            "hold" -> phone.hold(rest)
                            "type" -> phone.type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
                            "wait" -> phone.waitFor(rest)
                            "scroll" -> phone.scroll(rest)
                            "back" -> phone.back()
                            "scan" -> phone.scan(rest)
                            "print" -> Unit
                            "shot" -> phone.shot(File(rest)).also { println("saved $rest") }
                            else -> error("unknown step \"$step\"")
                        }
                        show(step, phone.screen())
                    }
                }
            }
        }
    }

    private fun show(step: String, screen: String) = println("\n> $step\n$screen")
}
