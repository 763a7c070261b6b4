/*
 * Stores the token provider and counts token events, telling changeListener the signed-in user at
 * each event.
 */
package credentials

import identity.TokenProvider

/** The token provider once it arrives, and who hears of the signed-in user. */
class AuthCredentials {
    /**
     * Reading this before it is set throws.
     */
    lateinit var provider: TokenProvider

    @JvmField
    var tokenCounter = 0

    @JvmField
    var changeListener: Listener? = null

    /**
     * Counting under the lock on this means concurrent token events update tokenCounter one at a
     * time. A null uid is reported as UNAUTHENTICATED.
     */
    @JvmField
    val tokenListener = TokenProvider.TokenListener { uid ->
        synchronized(this) {
            tokenCounter++
            changeListener?.onValue(if (uid != null) UserIdentity(uid) else UserIdentity.UNAUTHENTICATED)
        }
    }

    fun interface Listener {
        fun onValue(user: UserIdentity)
    }
}

data class UserIdentity(val uid: String?) {
    companion object {
        /**
         * Because UserIdentity is a data class, any UserIdentity(null) equals this value.
         */
        @JvmField
        val UNAUTHENTICATED = UserIdentity(null)
    }
}
