/*
 * Builds an AdviceViewModel from the application and the separate context for every request,
 * whatever model class is named.
 */
package com.lornebex.lucidlynew.ui.advices

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AdviceViewModelFactory(private val application: Application, private val context: Context) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AdviceViewModel(application, context) as T
}
