/*
 * REPLACEMENT for Firebase Storage (com.google.firebase:firebase-storage), which the registry does
 * not serve: a bucket is a local folder, <java.io.tmpdir>/firebase-storage/<bucket>, and an object
 * is the file at its path inside it. Uploads and downloads really copy the file; their tasks end
 * in success, or in failure with the IOException met.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException

class FirebaseStorage internal constructor(private val root: File) {

    /** Takes a gs://bucket/path address. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val url = Uri.parse(fullUrl)
        require(url.scheme == "gs" && !url.host.isNullOrEmpty()) { "not a gs:// address: $fullUrl" }
        return StorageReference(File(File(root, url.host!!), url.path.orEmpty()))
    }
}

class StorageReference internal constructor(private val objectFile: File) {

    /** Uploads the local file behind a file:// uri. */
    fun putFile(uri: Uri): Task<File> = copy(File(uri.path.orEmpty()), objectFile)

    fun getFile(destinationFile: File): Task<File> = copy(objectFile, destinationFile)

    private fun copy(from: File, to: File): Task<File> = try {
        if (!from.isFile) throw IOException("no file at $from")
        to.parentFile?.mkdirs()
        Tasks.forResult(from.copyTo(to, overwrite = true))
    } catch (e: IOException) {
        Tasks.forException(e)
    }
}
