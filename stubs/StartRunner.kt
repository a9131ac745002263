/*
 * The start command: stands in for a phone's screen and touch (Phone.kt). It starts the backend
 * stand-in (stubs/backend) from a seed file, points the app at it, launches MainActivity under
 * Robolectric as a phone would, then does the steps of a plain step file one by one, printing what
 * the screen shows after each. With no step file it prints the first screen.
 *
 *   ./build.sh test -Dtest=StartRunner -Dseed=stubs/backend/seed-example.json -Dsteps=my-steps.txt
 *
 * Steps, one a line; '#' starts a comment:
 *   tap <text>              tap what shows <text>
 *   type <label> = <text>   type <text> into the field labelled <label>
 *   wait <text>             wait until <text> shows
 *   back                    press Back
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
                    steps.orEmpty().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { step ->
                        val (verb, rest) = step.split(' ', limit = 2).let { it[0].lowercase() to it.getOrElse(1) { "" }.trim() }
                        when (verb) {
                            "tap" -> phone.tap(rest)
                            "type" -> phone.type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
                            "wait" -> phone.waitFor(rest)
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
