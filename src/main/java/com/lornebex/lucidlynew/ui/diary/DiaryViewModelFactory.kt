/*
 * Returns a DiaryViewModel built on the application for every request, whatever model class is
 * named.
 */
package com.lornebex.lucidlynew.ui.diary

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DiaryViewModelFactory(private val application: Application) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DiaryViewModel(application) as T
}
