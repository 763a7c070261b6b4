// Stand-in for the Firebase Auth sign-in client, which no registry here serves: one client per app,
// whose backend issues fresh ID tokens.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import identity.UserRecord
import java.util.UUID

class FirebaseAuth private constructor(@JvmField val appName: String) {
    @JvmField
    val backend = Backend()

    class Backend {
        // Returns an already completed task holding the uid plus a random UUID, not a signed token
        // as Firebase issues.
        fun issueIdToken(user: UserRecord, app: String): Task<Any?> = Tasks.forResult(user.uid + "." + UUID.randomUUID())
    }

    companion object {
        private val clients = HashMap<String, FirebaseAuth>()

        @JvmStatic
        @Synchronized
        fun getInstance(app: String) = clients.getOrPut(app) { FirebaseAuth(app) }
    }
}
