/*
 * Declares a function from one untyped value to another.
 */
package util

fun interface Converter {
    fun apply(input: Any?): Any?
}
