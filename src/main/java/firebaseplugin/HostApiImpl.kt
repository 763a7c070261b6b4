/*
 * Records each app initialization request by name and answers with the name and its options.
 * completeWith links a TaskCompletionSource to a ListReply. The apps map is shared by every
 * instance and guarded by its own lock, so initializations running on different threads update it
 * one at a time.
 */
package firebaseplugin

import authplugin.UserTaskListener
import com.google.android.gms.tasks.TaskCompletionSource
import common.ListReply
import common.ReplySink

object PluginMessages {
    interface HostApi {
        /**
         * A ListReply under the HostApi name; it answers in the same way.
         */
        class ReplyResult(list: ArrayList<Any?>, reply: ReplySink) : ListReply(list, reply)
    }

    class Request(@JvmField val options: Map<String, String>)
}

/** Keeps each app that the Flutter side initializes, by name. */
class HostApiImpl : PluginMessages.HostApi {
    fun initializeApp(name: String?, request: PluginMessages.Request?): Any? {
        synchronized(apps) { apps[name] = request }
        // For example, "main" with options {apiKey=key} answers ["main", {apiKey=key}]. A null
        // request gives null options.
        return listOf(name, request?.options)
    }

    companion object {
        private val apps = HashMap<String?, PluginMessages.Request?>()

        /** Answers result once source's task completes. */
        @JvmStatic
        fun completeWith(source: TaskCompletionSource<Any?>, result: PluginMessages.HostApi.ReplyResult) {
            // Once source is set, the listener sends the task's result, or its wrapped exception,
            // through result.
            source.task.addOnCompleteListener(UserTaskListener(result, 0))
        }
    }
}
