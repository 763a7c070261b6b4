/*
 * A cached document: its key, its fields when it has any, and a state that tells whether it was
 * found or is missing.
 */
package documents

import org.json.JSONObject

class StoredDocument(@JvmField val key: String, @JvmField val fields: JSONObject?, private val state: Int) {
    val documentId get() = key

    /**
     * A state other than FOUND or MISSING, e.g. 0, makes both checks false.
     */
    fun isFound() = state == FOUND

    fun isMissing() = state == MISSING

    companion object {
        const val FOUND = 1
        const val MISSING = 2
    }
}
