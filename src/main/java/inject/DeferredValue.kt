/*
 * Declares a handler that receives a ValueProvider, which yields its value when get is called.
 */
package inject

interface DeferredValue {
    fun interface Handler {
        fun handle(provider: ValueProvider)
    }
}

fun interface ValueProvider {
    fun get(): Any?
}
