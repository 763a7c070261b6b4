/*
 * Declares shortcut items and keeps the context that quick-action requests publish shortcuts with.
 * MainThreadExecutor posts work to the main looper.
 */
package quickactions

import android.content.Context
import android.os.Handler
import android.os.Looper
import common.ListReply
import java.util.concurrent.Executor

object ActionMessages {
    interface ActionsHostApi

    class ShortcutItem(@JvmField val type: String?, @JvmField val title: String?, @JvmField val icon: String?)
}

typealias ActionsReply = ListReply

class ActionsHostApiImpl(@JvmField val context: Context) : ActionMessages.ActionsHostApi {
    class MainThreadExecutor : Executor {
        /**
         * Bound to the main looper when it is built. Each execute posts the command, so the
         * command runs later on the main thread and not inside execute.
         */
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }
}
