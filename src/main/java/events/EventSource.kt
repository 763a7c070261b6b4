/*
 * Declares a handler that receives one untyped event value.
 */
package events

interface EventSource {
    fun interface Handler {
        fun invoke(o: Any?)
    }
}
