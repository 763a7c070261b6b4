/*
 * Enrolls a second factor into a user's record and turns a finished token task into a session map.
 * Both return tasks that are already complete, so a listener attached to them gets the outcome at
 * once.
 */
package auth

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import exceptions.AuthPluginException
import identity.UserRecord

interface AuthUser

class FactorAssertion(@JvmField val factorId: String)

class FactorEnrollment(private val user: UserRecord) {
    /** Records the asserted factor under displayName in the user's factors. */
    fun enroll(assertion: FactorAssertion?, displayName: String?): Task<Any?> {
        // A null assertion fails the returned task instead of throwing, so the failure reaches the
        // caller's completion listener as an AuthPluginException.
        if (assertion == null) {
            return Tasks.forException(AuthPluginException("No assertion is known for this factor."))
        }
        // A repeated display name replaces the factor id stored before it, and null is accepted as
        // a name.
        user.factors[displayName] = assertion.factorId
        return Tasks.forResult(null)
    }
}

/** Turns a fresh ID token into the second-factor session of auth's app. */
class AuthContinuation(private val auth: FirebaseAuth) : Continuation<Any?, Task<Any?>> {
    /**
     * A failed task is returned unchanged so its exception still reaches the listener. On success
     * the map pairs the task's result under "token" with auth's app name under "app".
     */
    override fun then(task: Task<Any?>): Task<Any?> =
        if (!task.isSuccessful) task else Tasks.forResult(mapOf("token" to task.result, "app" to auth.appName))
}
