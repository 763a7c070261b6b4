package bridge

import webview.ReplyTarget
import webview.WebViewMessages

class ResultAdapter(private val callback: WebViewMessages.FlutterApiReply.Callback) : ReplyTarget {
    fun deliver(o: Any?) = callback.reply(o)
}
