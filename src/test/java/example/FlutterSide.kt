/*
 * Acts as the caller of each channel. It starts MainActivity so the handlers are registered, then
 * sends a fixed list of messages straight to the shared handler map and prints whatever each
 * handler answers.
 */
package example

import common.Channel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.MainActivity
import unnamed.ToggleMessage

/** Plays the Flutter side: starts the app, sends a few messages and prints each reply. */
@RunWith(RobolectricTestRunner::class)
class FlutterSide {
    @Test
    fun run() {
        // setup runs onCreate, which fills Channel.handlers; the lookups below depend on it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val messages = listOf(
            "unnamed.ToggleApi.toggle" to arrayListOf<Any?>(ToggleMessage(true)),
            "hostinfo.InfoHostApi.getAll" to arrayListOf(),
            "preferences.PreferencesHostApi.setEncodedStringList" to arrayListOf("fruit", listOf("apple", "pear")),
            "urllauncher.UrlLauncherApi.openUrl" to arrayListOf("https://example.com/", mapOf("Accept" to "text/html")),
            "webview.ClientHostApi.create" to arrayListOf(1),
            "webview.DisposalHostApi.dispose" to arrayListOf(1)
        )
        for ((name, args) in messages) {
            // The name must match a registered one, or the !! throws. Unlike ChannelJobsTest.send,
            // this loop neither runs the main looper nor waits for answers.
            Channel.handlers["dev.flutter.pigeon.$name"]!!.onMessage(args) { println("$name $args -> $it") }
        }
    }
}
