/*
 * Reads the app's own package info for a host-info request, and wraps errors in the shared Errors
 * format.
 */
package hostinfo

import android.content.Context
import android.content.pm.PackageInfo
import messaging.Errors

object InfoMessages {
    interface InfoHostApi

    @JvmStatic
    fun wrapError(e: Throwable) = Errors.wrapError(e)
}

class InfoHostApiImpl(private val context: Context) : InfoMessages.InfoHostApi {
    /** The app's own package info. */
    val value: PackageInfo
        get() = context.packageManager.getPackageInfo(context.packageName, 0)
}
