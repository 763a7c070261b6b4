package replies

import webview.ReplySource
import webview.WebViewMessages

class ReplyAdapter(private val callback: WebViewMessages.FlutterApiReply.Callback) : ReplySource {
    fun reply(o: Any?) = callback.reply(o)
}
