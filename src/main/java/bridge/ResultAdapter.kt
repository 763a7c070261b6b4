/*
 * Forwards any value unchanged to a WebView reply callback through deliver.
 */
package bridge

import webview.WebViewMessages

class ResultAdapter(private val callback: WebViewMessages.FlutterApiReply.Callback) {
    fun deliver(o: Any?) = callback.reply(o)
}
