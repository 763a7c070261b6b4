/*
 * Models named message channels whose handlers sit in one shared map keyed by channel name, plus
 * the small callback types and the ListReply that answers a call. The map outlives any single
 * Channel object. Registering a second handler on the same name replaces the first one.
 */
package common

import messaging.Errors

/** A named message channel of the Flutter side, which finds each handler in [handlers] by name. */
class Channel(@JvmField val name: String) {
    interface MessageHandler {
        fun onMessage(o: Any?, reply: ReplySink)
    }

    interface Reply {
        fun reply(o: Any?)
    }

    fun setMessageHandler(handler: MessageHandler) {
        handlers[name] = handler
    }

    companion object {
        @JvmField
        val handlers = HashMap<String, MessageHandler>()
    }
}

fun interface ReplySink {
    fun send(o: Any?)
}

object Completion {
    fun interface Callback {
        fun done(o: Any?)
    }
}

object Failure {
    /**
     * Always throws an AssertionError, so its Nothing type lets callers use it where a value is
     * expected.
     */
    fun fail(message: String): Nothing = throw AssertionError(message)
}

/** Answers a channel call with the result at index 0 of list, or with the wrapped error. */
open class ListReply(@JvmField val list: ArrayList<Any?>, @JvmField val reply: ReplySink) {
    fun success(result: Any?) {
        // The result is put in front of what list already holds, e.g. an empty list and "x" send
        // ["x"]. The list is changed in place, so every call adds to the same list.
        list.add(0, result)
        reply.send(list)
    }

    fun onError(e: Throwable) {
        // The answer is the three-element list from Errors.wrapError rather than list.
        reply.send(Errors.wrapError(e))
    }
}
