/*
 * Declares a callback invoked with one untyped value.
 */
package streams

interface Dispatcher {
    fun interface Callback {
        fun invoke(o: Any?)
    }
}
