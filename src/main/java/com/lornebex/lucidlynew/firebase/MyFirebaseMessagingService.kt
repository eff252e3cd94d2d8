package com.lornebex.lucidlynew.firebase

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Tag used for this service's log lines.
         */
        private const val TAG = "MyFirebaseMsgService"
    }

    /**
     * Called when message is received.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
    }


    /**
     * Called when a new token for the default Firebase project is generated.
     */
    override fun onNewToken(token: String) {

        // The refreshed token is only written to the log here; nothing stores it or sends it
        // anywhere.
        Log.d(TAG, "Refreshed token: $token")
    }
}
