/*
 * Declares a callback invoked with one untyped value.
 */
package listeners

interface Registry {
    fun interface Callback {
        fun invoke(o: Any?)
    }
}
