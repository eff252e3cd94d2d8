/*
 * Signs the user in with a Google account and backs up or restores the app's local database
 * through Firebase Storage, but only when MainActivity reports isPro. onCreate builds the sign-in
 * client and storage handle. onStart and the sign-in result both pass the account to updateUI,
 * which swaps the sign-in and sign-out buttons, dims or enables the save and download rows, and
 * records the account id. Upload and download name the stored object from that id: upload sends
 * the database file, and download fetches a copy into the cache directory and hands it to
 * restoreFrom. Non-pro users who tap any action are sent to GetProActivity instead.
 */
package com.lornebex.lucidlynew.ui.data

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ktx.storage
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.db.LucidlyDatabase
import com.lornebex.lucidlynew.ui.MainActivity
import com.lornebex.lucidlynew.ui.pro.GetProActivity
import java.io.File

class DataFragment : Fragment() {

    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Holds the signed-in account's id, or null when signed out; uploadData and downloadData both
     * build the object name from it.
     */
    private var id: String? = null
    private lateinit var storage: FirebaseStorage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestEmail adds the email scope to the default sign-in; the client built from these
        // options at 46 serves both the sign-in intent and sign-out.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        storage = Firebase.storage

        googleSignInClient = GoogleSignIn.getClient(requireContext(), gso)
    }

    override fun onStart() {
        super.onStart()
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        val account = GoogleSignIn.getLastSignedInAccount(requireContext())
        // onStart runs after onViewCreated, so the requireView calls inside updateUI find the
        // inflated layout.
        updateUI(account)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These listeners are only the first ones; every updateUI call replaces the save_data and
        // download_data listeners, so what a tap does follows the last account state.
        requireView().findViewById<SignInButton>(R.id.sign_in_button).setSize(SignInButton.SIZE_STANDARD)
        requireView().findViewById<SignInButton>(R.id.sign_in_button).setOnClickListener { signIn() }
        requireView().findViewById<Button>(R.id.sign_out_button).setOnClickListener { signOut() }
        requireView().findViewById<RelativeLayout>(R.id.save_data).setOnClickListener { uploadData() }
        requireView().findViewById<RelativeLayout>(R.id.download_data).setOnClickListener { downloadData() }
    }

    private fun signIn() {

            // The cast throws ClassCastException if the hosting activity is not MainActivity.
            if (!(requireActivity() as MainActivity).isPro) {
                val intent = Intent(requireActivity(), GetProActivity::class.java)
                startActivity(intent)
            } else {
                val signInIntent = googleSignInClient.signInIntent
                // Request code 1 is the only code onActivityResult handles.
                startActivityForResult(signInIntent, 1)
            }
    }


    private fun signOut() {


            if (!(requireActivity() as MainActivity).isPro) {
                val intent = Intent(requireActivity(), GetProActivity::class.java)
                startActivity(intent)
            } else {
                // addOnCompleteListener runs on both success and failure, so the UI switches to
                // the signed-out state either way.
                googleSignInClient.signOut()
                        .addOnCompleteListener {
                            updateUI(null)
                        }
            }
    }

    private fun updateUI(account: GoogleSignInAccount?) {
        // With no account, id is cleared, the rows drop to 30% opacity, and tapping them shows a
        // sign-in prompt instead of transferring data.
        if (account == null) {
            id = null
            requireView().findViewById<SignInButton>(R.id.sign_in_button).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.sign_out_button).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.save_data).alpha = 0.3f
            requireView().findViewById<RelativeLayout>(R.id.download_data).alpha = 0.3f
            requireView().findViewById<RelativeLayout>(R.id.save_data).setOnClickListener { Toast.makeText(requireContext(), getString(
                R.string.sign_in_first
            ), Toast.LENGTH_SHORT).show() }
            requireView().findViewById<RelativeLayout>(R.id.download_data).setOnClickListener { Toast.makeText(requireContext(), getString(
                R.string.sign_in_first
            ), Toast.LENGTH_SHORT).show() }
        } else {
            requireView().findViewById<Button>(R.id.sign_out_button).visibility = View.VISIBLE
            requireView().findViewById<SignInButton>(R.id.sign_in_button).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.save_data).alpha = 1f
            requireView().findViewById<RelativeLayout>(R.id.download_data).alpha = 1f
            requireView().findViewById<RelativeLayout>(R.id.save_data).setOnClickListener { uploadData() }
            requireView().findViewById<RelativeLayout>(R.id.download_data).setOnClickListener { downloadData() }
            // From here until the next signed-out update, id is the value that the storage object
            // name is built from.
            id = account.id
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code fall through and are ignored.
        when (requestCode) {
            1 -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            }
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which sends it to the catch and
            // resets the UI to the signed-out state.
            val account = completedTask.getResult(ApiException::class.java)
            updateUI(account)
        } catch (e: ApiException) {
            Log.d("qwwe", "signInResult:failed code=" + e.statusCode)
            updateUI(null)
        }
    }

    private fun uploadData() {
            if (!(requireActivity() as MainActivity).isPro) {
                val intent = Intent(requireActivity(), GetProActivity::class.java)
                startActivity(intent)
            } else {
                // The object name is the account id plus ".db", so an account with id 123 reads
                // and writes "123.db".
                val storageRef = storage.getReferenceFromUrl("gs://app-storage-bucket.example/$id.db")

                // getDatabasePath resolves the file named lucidly_database in the app's databases
                // directory; putFile uploads that one file as it stands on disk.
                val dbPath = requireContext().getDatabasePath("lucidly_database")
                val dbUri = Uri.fromFile(dbPath)

                val uploadTask = storageRef.putFile(dbUri)

                uploadTask.addOnSuccessListener {
               // The callback can arrive after the fragment is detached, when requireContext
               // throws IllegalStateException; the empty catch keeps that late result from
               // crashing the app.
               try {
                                     Toast.makeText(requireContext(), getString(
                                         R.string.data_updated
                                     ), Toast.LENGTH_SHORT).show()
                                 } catch (_: Exception){}

                }.addOnFailureListener {
                    // The same detached-fragment guard as the success branch, so the error toast
                    // and log are skipped silently if the fragment is gone.
                    try {
                                       Toast.makeText(requireContext(), getString(
                                           R.string.error
                                       ), Toast.LENGTH_SHORT).show()
                                       Log.d("qwwe", "uploadData db err: ${Log.getStackTraceString(it)}")
                                   } catch (_: Exception){}
                }
            }

    }

    private fun downloadData() {
            if (!(requireActivity() as MainActivity).isPro) {
                val intent = Intent(requireActivity(), GetProActivity::class.java)
                startActivity(intent)
            } else {
                val storageRef = storage.getReferenceFromUrl("gs://app-storage-bucket.example/$id.db")

                val database = LucidlyDatabase.getDatabase(requireContext())
                // getFile writes the download to a file of its own; its rows then replace those of
                // the open database, whose file is never written under it.
                val backupFile = File(requireContext().cacheDir, "lucidly_database")
                // getFile writes the downloaded object into backupFile in the cache directory,
                // replacing any earlier copy there.
                val ref = storageRef.getFile(backupFile)

                ref.addOnSuccessListener {
                    // restoreFrom must run before delete, since it reads backupFile; deleting
                    // afterward keeps the downloaded copy from lingering in the cache.
                    database.restoreFrom(backupFile)
                    backupFile.delete()
                    try {
                                          Toast.makeText(requireContext(), getString(
                                              R.string.data_updated
                                          ), Toast.LENGTH_SHORT).show()
                                      } catch (_: Exception){}
                }.addOnFailureListener {
                    // Errors surface only as a toast and a debug log, and the local database is
                    // left untouched because restoreFrom is never reached.
                    try {
                                          Toast.makeText(requireContext(), getString(
                                              R.string.error
                                          ), Toast.LENGTH_SHORT).show()
                                          Log.d("qwwe", "download db err: ${Log.getStackTraceString(it)}")
                                      } catch (_: Exception){}
                }
            }

    }



}
