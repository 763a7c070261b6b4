package unnamed

import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import common.Channel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun send(name: String, vararg args: Any?): Any? {
        var answer: Any? = null
        Channel.handlers["dev.flutter.pigeon.$name"]!!.onMessage(arrayListOf(*args)) { answer = it }
        return answer
    }

    @Test
    fun toggleKeepsTheScreenOnAndOff() {
        assertEquals(listOf(null), send("unnamed.ToggleApi.toggle", ToggleMessage(true)))
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        send("unnamed.ToggleApi.toggle", ToggleMessage(false))
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertEquals("NullPointerException", (send("unnamed.ToggleApi.toggle", ToggleMessage(null)) as List<*>)[0])
    }
}
