/*
 * Declares the signed-in user record with its enrolled factors, and the token provider whose
 * listeners hear each new uid.
 */
package identity

import auth.AuthUser
import authplugin.AuthMessages

class UserRecord(@JvmField val uid: String, @JvmField val appSource: AuthMessages.AppInfo) : AuthUser {
    /** Enrolled second factors: the factor id under each display name. */
    @JvmField
    val factors = HashMap<String?, String>()
}

interface TokenProvider {
    fun currentUid(): String?

    fun addTokenListener(listener: TokenListener)

    fun interface TokenListener {
        // AuthCredentials reports a null uid as UNAUTHENTICATED.
        fun onToken(uid: String?)
    }
}
