/*
 * Declares the WebView message types and the InstanceManager, which maps numeric identifiers to
 * objects for the cookie, client and disposal handlers. Objects are stored under Long keys and
 * looked up by identifier. Once the manager is closed, it refuses additions and holds nothing.
 */
package webview

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import common.Channel
import messaging.Errors

object WebViewMessages {
    interface CookieManagerHostApi

    interface ClientHostApi

    interface DisposalHostApi

    object FlutterApiReply {
        fun interface Callback {
            fun reply(o: Any?)
        }
    }

    @JvmStatic
    fun wrapError(e: Throwable) = Errors.wrapError(e)
}

/** The objects that the Flutter side addresses by identifier. */
class InstanceManager {
    @JvmField
    val references = HashMap<Long, Any>()
    private var closed = false

    fun addInstance(identifier: Long?, instance: Any) {
        ensureOpen()
        // A null identifier throws NullPointerException before anything is stored. Adding an
        // identifier again replaces the earlier object.
        references[identifier!!] = instance
    }

    /**
     * A null identifier, or one that was never added, gives null.
     */
    fun getInstance(identifier: Long?): Any? = references[identifier ?: return null]

    fun ensureOpen() = check(!closed) { "The instance manager is closed." }

    fun close() {
        closed = true
        // closed is only ever set to true, so from here on the map stays empty and every
        // addInstance fails.
        references.clear()
    }
}

class CookieManagerHostApiImpl(@JvmField val instances: InstanceManager) : WebViewMessages.CookieManagerHostApi

class DisposalHostApiImpl(@JvmField val instances: InstanceManager) : WebViewMessages.DisposalHostApi

class ClientHostApiImpl(@JvmField val instances: InstanceManager, @JvmField val flutterApi: Channel) :
    WebViewMessages.ClientHostApi {
    /**
     * The WebViewClient that create stores; it keeps the client channel.
     */
    class Client(@JvmField val flutterApi: Channel) : WebViewClient()
}

object WebViewFactory {
    /**
     * A WebView that the disposal tests destroy through dispose.
     */
    class PlatformWebView(context: Context) : WebView(context)
}
