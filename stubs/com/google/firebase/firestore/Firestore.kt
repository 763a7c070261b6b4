// Stand-in for Cloud Firestore, which no registry here serves: the database, a transaction and a
// document snapshot, with only the members the app uses.
package com.google.firebase.firestore

import documents.StoredDocument

class FirebaseFirestore

class l_2(@JvmField val b: FirebaseFirestore)

class d_2(
    @JvmField val firestore: FirebaseFirestore,
    @JvmField val key: String,
    @JvmField val document: StoredDocument?,
    @JvmField val isFromCache: Boolean,
    @JvmField val hasPendingWrites: Boolean
)
