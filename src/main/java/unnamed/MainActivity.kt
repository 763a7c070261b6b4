/*
 * Starts the app and registers a handler for each named channel. Every handler is a
 * CallbackDispatcher built from the object that does the work and a case number. The cookie,
 * client and disposal handlers share one instance manager; it starts with the CookieManager under
 * identifier 0 and is closed when the activity is destroyed. toggle turns the keep-screen-on flag
 * on or off.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.CookieManager
import authplugin.FactorApiImpl
import common.Channel
import firebaseplugin.HostApiImpl
import hostinfo.InfoHostApiImpl
import preferences.PreferencesHostApiImpl
import quickactions.ActionsHostApiImpl
import urllauncher.UrlLauncher
import webview.ClientHostApiImpl
import webview.CookieManagerHostApiImpl
import webview.DisposalHostApiImpl
import webview.InstanceManager

interface ToggleApi {
    fun toggle(message: ToggleMessage)
}

class ToggleMessage(@JvmField val enable: Boolean?)

/** The launcher activity: it registers the handler of each channel that the Flutter side calls. */
class MainActivity : Activity(), ToggleApi {
    /**
     * Maps the identifiers that calls send to objects. Closing it on destroy drops them all and
     * rejects later additions.
     */
    @JvmField
    val instances = InstanceManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Identifier 0 is the CookieManager that setCookie calls resolve. In the tests, a
        // setCookie naming any other identifier answers NullPointerException.
        instances.addInstance(0, CookieManager.getInstance())
        // One FactorApiImpl serves both factor channels; its users and assertions maps are shared
        // by all instances anyway.
        val factors = FactorApiImpl()
        // Each channel name, its object and its case number are registered together, and the tests
        // reach every handler only through its name.
        register("unnamed.ToggleApi.toggle", this, 0)
        register("authplugin.FactorApi.getSession", factors, 14)
        register("authplugin.FactorApi.enroll", factors, 15)
        register("firebaseplugin.HostApi.initializeApp", HostApiImpl(), 16)
        register("hostinfo.InfoHostApi.getAll", InfoHostApiImpl(this), 19)
        register("quickactions.ActionsHostApi.setShortcutItems", ActionsHostApiImpl(this), 20)
        // The tests read the stored list back from the same name, FlutterSharedPreferences.
        val preferences = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        register("preferences.PreferencesHostApi.setEncodedStringList", PreferencesHostApiImpl(preferences), 21)
        register("urllauncher.UrlLauncherApi.openUrl", UrlLauncher(this), 22)
        register("webview.CookieManagerHostApi.setCookie", CookieManagerHostApiImpl(instances), 24)
        // This channel is handed to ClientHostApiImpl for the clients it creates; no handler is
        // registered on it.
        val clients = Channel("dev.flutter.pigeon.webview.ClientFlutterApi")
        register("webview.ClientHostApi.create", ClientHostApiImpl(instances, clients), 25)
        register("webview.DisposalHostApi.dispose", DisposalHostApiImpl(instances), 26)
    }

    private fun register(name: String, api: Any, caseId: Int) =
        Channel("dev.flutter.pigeon.$name").setMessageHandler(CallbackDispatcher(api, caseId))

    override fun toggle(message: ToggleMessage) {
        // A null enable throws NullPointerException, which the toggle channel answers as a wrapped
        // error.
        if (message.enable!!) window.addFlags(FLAG_KEEP_SCREEN_ON) else window.clearFlags(FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        // Closing before super drops every instance, and any later addInstance throws
        // IllegalStateException.
        instances.close()
        super.onDestroy()
    }
}
