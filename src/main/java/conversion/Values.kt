/*
 * Turns PackageInfo into a three-entry map, with the long version code given as a string.
 */
package conversion

import android.content.pm.PackageInfo

object Values {
    @JvmStatic
    fun convert(info: PackageInfo) = mapOf(
        "packageName" to info.packageName,
        "version" to info.versionName,
        "buildNumber" to info.longVersionCode.toString()
    )
}
