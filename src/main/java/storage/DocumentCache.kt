/*
 * Decodes the JSON bytes of a cached document row into a StoredDocument with the given state.
 */
package storage

import documents.StoredDocument
import org.json.JSONObject

class DocumentCache {
    /** bytes hold a JSON object with the document's key and, unless it is missing, its fields. */
    fun decodeDocument(state: Int, bytes: ByteArray): StoredDocument {
        val json = JSONObject(String(bytes))
        // A JSON object with no fields entry gives null fields. A missing key throws
        // JSONException.
        return StoredDocument(json.getString("key"), json.optJSONObject("fields"), state)
    }
}
