/*
 * REPLACEMENT for firebase-storage-ktx (see FirebaseStorage.kt): Firebase.storage, the default
 * storage, whose buckets are folders under <java.io.tmpdir>/firebase-storage.
 */
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import java.io.File

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage(File(System.getProperty("java.io.tmpdir"), "firebase-storage"))
