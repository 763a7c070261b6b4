/*
 * Forwards any value unchanged to a WebView reply callback through reply.
 */
package replies

import webview.WebViewMessages

class ReplyAdapter(private val callback: WebViewMessages.FlutterApiReply.Callback) {
    fun reply(o: Any?) = callback.reply(o)
}
