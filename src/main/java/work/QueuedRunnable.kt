/*
 * Builds a ShortcutInfo for each ShortcutDetails, replaces the app's dynamic shortcuts with them,
 * and then answers reply through executor. Building and publishing run on whatever thread runs
 * this runnable. Only the answer is handed to executor.
 */
package work

import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import common.ListReply
import quickactions.ActionsHostApiImpl
import shortcut.ShortcutDetails
import java.util.concurrent.Executor

interface TaskQueue {
    fun interface Callback {
        fun apply(input: Any?): Any?
    }
}

/** Publishes the shortcuts as the app's dynamic shortcuts, then answers reply on executor. */
class QueuedRunnable(
    private val impl: ActionsHostApiImpl,
    private val shortcuts: List<Any?>,
    private val executor: Executor,
    private val reply: ListReply,
    @JvmField val caseId: Int
) : Runnable {
    override fun run() {
        val context = impl.context
        // Every element must be a ShortcutDetails, or the cast throws before any shortcut is
        // published.
        val infos = shortcuts.map {
            val details = it as ShortcutDetails
            val builder = ShortcutInfo.Builder(details.context, details.id)
                .setShortLabel(details.shortLabel!!).setLongLabel(details.longLabel!!).setIntents(details.intents!!)
            // The icon is optional; without one, the shortcut has no icon.
            details.icon?.let { icon -> builder.setIcon(icon.toIcon(details.context)) }
            builder.build()
        }
        // Replaces every earlier dynamic shortcut. A false return means the platform declined the
        // update.
        val published = context.getSystemService(ShortcutManager::class.java)!!.setDynamicShortcuts(infos)
        // The answer runs on executor's thread, not on the thread that published the shortcuts.
        executor.execute {
            if (published) reply.success(null) else reply.onError(IllegalStateException("The shortcuts were not published."))
        }
    }
}
