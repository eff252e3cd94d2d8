/*
 * A WorkManager task that sets the freeReached flag of an OrderStore backed by the default shared
 * preferences, then reports success.
 */
package com.lornebex.lucidlynew.workerks

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lornebex.lucidlynew.preferences.OrderStore

class OrderWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    private var orderStore: OrderStore? = null

    override fun doWork(): Result {

        orderStore = OrderStore(PreferenceManager.getDefaultSharedPreferences(applicationContext))
        // The store is created on the line above, so this non-null assertion cannot fail.
        orderStore!!.freeReached = true

        return Result.success()

    }

}
