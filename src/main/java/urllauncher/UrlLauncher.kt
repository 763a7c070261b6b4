/*
 * Keeps the activity that URL launches start from, which may be null, and builds the headers
 * bundle sent with the view intent.
 */
package urllauncher

import android.app.Activity
import android.os.Bundle
import messaging.Errors

object LauncherMessages {
    interface UrlLauncherApi

    /**
     * The error used when activity is null; the tests see its simple name, NoActivityException, in
     * the answer.
     */
    class NoActivityException : Exception("Launching a URL requires a foreground activity.")

    @JvmStatic
    fun wrapError(e: Throwable) = Errors.wrapError(e)
}

class UrlLauncher(@JvmField val activity: Activity?) : LauncherMessages.UrlLauncherApi {
    companion object {
        /** Each header as a string, for the browser. */
        @JvmStatic
        fun headersBundle(headers: Map<*, *>?) = Bundle().apply {
            // Names and values are turned into strings, and a null value is stored as null. Null
            // headers give an empty bundle.
            headers?.forEach { (name, value) -> putString(name.toString(), value?.toString()) }
        }
    }
}
