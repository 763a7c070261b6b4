// Stand-in for Cloud Firestore, which no registry here serves: the database, a transaction and a
// document snapshot, with only the members the app uses.
package com.google.firebase.firestore

import documents.StoredDocument

class FirebaseFirestore

class Transaction(@JvmField val firestore: FirebaseFirestore)

/**
 * Cache and pending-write flags are plain fields here, unlike Firestore's snapshot metadata.
 */
class DocumentSnapshot(
    @JvmField val firestore: FirebaseFirestore,
    @JvmField val key: String,
    @JvmField val document: StoredDocument?,
    @JvmField val isFromCache: Boolean,
    @JvmField val hasPendingWrites: Boolean
)
