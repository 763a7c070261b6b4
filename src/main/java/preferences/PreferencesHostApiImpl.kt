/*
 * Holds the shared preferences that string-list requests write to, and the encoder that turns a
 * list into JSON text.
 */
package preferences

import android.content.SharedPreferences
import messaging.Errors
import org.json.JSONArray

object PreferencesMessages {
    interface PreferencesHostApi

    @JvmStatic
    fun wrapError(e: Throwable) = Errors.wrapError(e)
}

class PreferencesHostApiImpl(@JvmField val preferences: SharedPreferences) : PreferencesMessages.PreferencesHostApi {
    @JvmField
    val listEncoder = ListEncoder()

    class ListEncoder {
        // For example, ["fig"] becomes the JSON text ["fig"].
        fun encode(list: List<*>?) = JSONArray(list).toString()
    }
}
