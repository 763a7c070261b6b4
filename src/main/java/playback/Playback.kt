/*
 * Runs an app initialization as a Runnable and completes a TaskCompletionSource with its answer or
 * its failure. Also holds a snapshot of the playback state.
 */
package playback

import com.google.android.gms.tasks.TaskCompletionSource
import firebaseplugin.HostApiImpl
import firebaseplugin.PluginMessages

interface EventHub {
    fun interface Event {
        fun invoke(o: Any?)
    }
}

/**
 * state is the playback state handed to a listener, e.g. 3.
 */
class PlaybackSnapshot(@JvmField val state: Int)

/** Initializes an app off the main thread and completes source with the answer or the failure. */
class DispatchRunnable(
    private val impl: HostApiImpl,
    private val request: PluginMessages.Request?,
    private val name: String?,
    private val source: TaskCompletionSource<Any?>,
    @JvmField val caseId: Int
) : Runnable {
    override fun run() {
        try {
            source.setResult(impl.initializeApp(name, request))
        } catch (e: Exception) {
            // Any exception becomes the task's failure instead of escaping run. The listener on
            // source then answers with the wrapped error.
            source.setException(e)
        }
    }
}
