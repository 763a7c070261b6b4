/*
 * Keeps process-wide maps of each app's signed-in user and of the known factor assertions, and
 * builds a FactorEnrollment from them. UserTaskListener carries a finished task's outcome back
 * over a ListReply. Both maps live in a companion object, so every FactorApiImpl, and every test,
 * shares them until an entry is replaced.
 */
package authplugin

import auth.AuthUser
import auth.FactorAssertion
import auth.FactorEnrollment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import common.ListReply
import exceptions.AuthPluginException
import identity.UserRecord

object AuthMessages {
    /**
     * Names the app a call is about; its app string is the key into users.
     */
    class AppInfo(@JvmField val app: String)
}

typealias UserReplyCallback = ListReply
typealias FactorReplyCallback = ListReply
typealias FactorTaskListener = UserTaskListener

class FactorApiImpl {
    companion object {
        /** The signed-in user of each app, by app name. */
        @JvmField
        val users = HashMap<String?, AuthUser>()

        /**
         * Factor assertions keyed by factor name, e.g. "totp" in the tests. A key with no entry
         * gives null, and enroll answers a null assertion with a failed task.
         */
        @JvmField
        val assertions = HashMap<String?, FactorAssertion>()

        @JvmStatic
        fun enrollmentFor(app: AuthMessages.AppInfo?): FactorEnrollment {
            val user = users[app?.app] ?: throw AuthPluginException("No user is signed in to this app.")
            return FactorEnrollment(user as UserRecord)
        }
    }
}

/** Hands a finished task on to callback: its result, or its exception. */
class UserTaskListener(private val callback: ListReply, @JvmField val caseId: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // On success the result goes through ListReply.success, which places it at index 0. Any
        // other outcome sends the task's exception, wrapped by Errors.wrapError.
        if (task.isSuccessful) callback.success(task.result) else callback.onError(task.exception!!)
    }
}
