/*
 * Drives each registered channel end to end. Every test starts MainActivity, sends an argument
 * list to the handler registered under a pigeon channel name, and waits for the answer on the main
 * looper. It then checks the answer and the effect on the activity, preferences, shortcuts,
 * cookies or instance manager. A success answer is a list with the result at index 0; a failure is
 * the wrapped-error list, whose index 0 is the exception's simple class name.
 */
package unnamed

import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Looper.getMainLooper
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.CookieManager
import auth.FactorAssertion
import authplugin.AuthMessages.AppInfo
import authplugin.FactorApiImpl
import common.Channel
import firebaseplugin.PluginMessages
import identity.UserRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.callInstanceMethod
import quickactions.ActionMessages.ShortcutItem
import urllauncher.UrlLauncher
import webview.ClientHostApiImpl
import webview.WebViewFactory

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // A fresh activity for each test registers the handlers again, replacing those of the
        // previous test in the shared map. FactorApiImpl's maps are not reset between tests.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Sends args on the channel, then runs the main looper until the answer comes. */
    private fun send(name: String, vararg args: Any?) = answer(Channel.handlers["dev.flutter.pigeon.$name"]!!, *args)

    /**
     * Some answers come from other threads or from work posted to the main looper, which
     * Robolectric holds until it is idled. So the loop idles the looper and sleeps 20 ms between
     * tries, up to 100 tries, about two seconds.
     */
    private fun answer(handler: Channel.MessageHandler, vararg args: Any?): List<*>? {
        var answer: List<*>? = null
        handler.onMessage(arrayListOf(*args)) { answer = it as List<*> }
        for (i in 1..100) {
            shadowOf(getMainLooper()).idle()
            if (answer != null) break
            Thread.sleep(20)
        }
        // null means no answer came within the tries.
        return answer
    }

    /**
     * In a wrapped-error list, index 0 is the exception's simple class name.
     */
    private fun errorOf(answer: List<*>?) = answer!![0]

    @Test
    fun toggleKeepsTheScreenOnAndOff() {
        // A void call answers [null].
        assertEquals(listOf(null), send("unnamed.ToggleApi.toggle", ToggleMessage(true)))
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        send("unnamed.ToggleApi.toggle", ToggleMessage(false))
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        // A null enable answers with NullPointerException's name rather than throwing out of send.
        assertEquals("NullPointerException", errorOf(send("unnamed.ToggleApi.toggle", ToggleMessage(null))))
    }

    @Test
    fun getSessionGivesTheUsersSessionAndThrowsWithoutUser() {
        // The user is put straight into the shared map under the same name that is sent as the
        // app.
        FactorApiImpl.users["session"] = UserRecord("bob", AppInfo("session"))
        val session = send("authplugin.FactorApi.getSession", "session")!![0] as Map<*, *>
        assertEquals("session", session["app"])
        // The token is the uid, a dot, and then 36 characters of hex digits or dashes, the length
        // of a UUID string.
        assertTrue((session["token"] as String).matches(Regex("bob\\.[0-9a-f-]{36}")))
        // With no user under the name, the failure escapes send as a thrown NullPointerException
        // instead of coming back as an error answer.
        assertThrows(NullPointerException::class.java) { send("authplugin.FactorApi.getSession", "nobody") }
    }

    @Test
    fun enrollRecordsTheFactorOrAnswersWhyNot() {
        val user = UserRecord("ann", AppInfo("enroll"))
        FactorApiImpl.users["enroll"] = user
        // The assertion is found by the second argument, "totp", and stored under the third,
        // "phone", as the display name.
        FactorApiImpl.assertions["totp"] = FactorAssertion("totp-factor")
        assertEquals(listOf(null), send("authplugin.FactorApi.enroll", AppInfo("enroll"), "totp", "phone"))
        assertEquals(mapOf("phone" to "totp-factor"), user.factors)
        // An unknown factor key and an app with no user both answer AuthPluginException.
        assertEquals("AuthPluginException", errorOf(send("authplugin.FactorApi.enroll", AppInfo("enroll"), "sms", "x")))
        assertEquals("AuthPluginException", errorOf(send("authplugin.FactorApi.enroll", AppInfo("nobody"), "totp", "x")))
    }

    @Test
    fun initializeAppAnswersFromThePool() {
        val request = PluginMessages.Request(mapOf("apiKey" to "key"))
        // Index 0 of the answer holds initializeApp's own two-element list.
        assertEquals(listOf(listOf("main", request.options)), send("firebaseplugin.HostApi.initializeApp", "main", request))
    }

    @Test
    fun getAllReadsTheManifest() {
        // The values come from the test manifest's package name and version; the build number is
        // the long version code as a string.
        val info = mapOf("packageName" to "unnamed.app", "version" to "1.0", "buildNumber" to "1")
        assertEquals(listOf(info), send("hostinfo.InfoHostApi.getAll"))
    }

    @Test
    fun setShortcutItemsPublishesDynamicShortcuts() {
        // The second item has no icon, and its shortcut is checked to have none.
        val items = listOf(ShortcutItem("search", "Search", "ic_launcher"), ShortcutItem("new", "New", null))
        assertEquals(listOf(null), send("quickactions.ActionsHostApi.setShortcutItems", items))
        val shortcuts = activity.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.associateBy { it.id }
        assertEquals(setOf("search", "new"), shortcuts.keys)
        val search = shortcuts["search"]!!
        assertEquals("Search", search.shortLabel)
        // The intent carries the item's type under this extra key.
        assertEquals("search", search.intent!!.getStringExtra("some unique action key"))
        val mipmap = activity.resources.getIdentifier("ic_launcher", "mipmap", "unnamed.app")
        // The icon names a launcher mipmap, so the shortcut's icon resource id is that mipmap's
        // id; the icon is read by reflection.
        assertEquals(mipmap, callInstanceMethod<Icon>(search, "getIcon").resId)
        assertNull(callInstanceMethod<Icon>(shortcuts["new"], "getIcon"))
        // The platform rejects an empty short label, and that exception escapes send.
        assertThrows(IllegalArgumentException::class.java) {
            send("quickactions.ActionsHostApi.setShortcutItems", listOf(ShortcutItem("empty", "", null)))
        }
    }

    @Test
    fun setEncodedStringListStoresPrefixAndJson() {
        assertEquals(listOf(true), send("preferences.PreferencesHostApi.setEncodedStringList", "fruit", listOf("fig")))
        val stored = activity.getSharedPreferences("FlutterSharedPreferences", 0).getString("fruit", null)
        // The stored string is a fixed prefix followed by the JSON text of the list.
        assertEquals("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu[\"fig\"]", stored)
    }

    @Test
    fun openUrlStartsViewOrAnswersWhyNot() {
        // The headers travel in a bundle under the browser headers extra.
        assertEquals(listOf(true), send("urllauncher.UrlLauncherApi.openUrl", "https://a.test/", mapOf("Accept" to "*/*")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://a.test/", intent.dataString)
        assertEquals("*/*", intent.getBundleExtra("com.android.browser.headers")!!.getString("Accept"))
        // With activity checking on, the view intent resolves to nothing, so openUrl answers
        // false.
        shadowOf(activity.application).checkActivities(true)
        assertEquals(listOf(false), send("urllauncher.UrlLauncherApi.openUrl", "https://a.test/", null))
        // This handler is built directly rather than taken from the map; with no activity, it
        // answers NoActivityException.
        val noActivity = answer(CallbackDispatcher(UrlLauncher(null), 22), "https://a.test/", null)
        assertEquals("NoActivityException", errorOf(noActivity))
    }

    @Test
    fun setCookieSetsOnInstanceZeroOnly() {
        // Identifier 0 is the CookieManager that onCreate added.
        assertEquals(listOf(null), send("webview.CookieManagerHostApi.setCookie", 0, "https://a.test", "a=b"))
        assertEquals("a=b", CookieManager.getInstance().getCookie("https://a.test"))
        // Identifier 7 was never added, so the lookup fails with NullPointerException.
        assertEquals("NullPointerException", errorOf(send("webview.CookieManagerHostApi.setCookie", 7, "https://a.test", "c=d")))
    }

    @Test
    fun createAddsAClient() {
        // create stores a new Client under the identifier that was sent.
        assertEquals(listOf(null), send("webview.ClientHostApi.create", 3))
        assertTrue(activity.instances.getInstance(3) is ClientHostApiImpl.Client)
    }

    @Test
    fun disposeDestroysWebViewsAndDropsEveryInstance() {
        // A WebView added directly under 4, alongside the client that create puts under 5.
        val webView = WebViewFactory.PlatformWebView(activity)
        activity.instances.addInstance(4, webView)
        send("webview.ClientHostApi.create", 5)
        assertEquals(listOf(null), send("webview.DisposalHostApi.dispose", 4))
        // 5L shows that the identifier may arrive as a Long as well as an Int.
        assertEquals(listOf(null), send("webview.DisposalHostApi.dispose", 5L))
        // Disposing identifier 4 destroyed the WebView it removed.
        assertTrue(shadowOf(webView).wasDestroyCalled())
        // After both disposals, only the CookieManager under 0 remains.
        assertEquals(setOf(0L), activity.instances.references.keys)
        // A null identifier answers NullPointerException.
        assertEquals("NullPointerException", errorOf(send("webview.DisposalHostApi.dispose", null)))
    }
}
