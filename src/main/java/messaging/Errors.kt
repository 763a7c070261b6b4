/*
 * Wraps any throwable as [simple class name, message, cause text], the list that a failed call
 * answers with.
 */
package messaging

object Errors {
    @JvmStatic
    fun wrapError(e: Throwable): ArrayList<Any?> = arrayListOf(e.javaClass.simpleName, e.message, e.cause?.toString())
}
