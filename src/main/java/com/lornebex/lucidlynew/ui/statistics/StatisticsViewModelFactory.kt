/*
 * Returns a StatisticsViewModel built on the application for every request, whatever model class
 * is named.
 */
package com.lornebex.lucidlynew.ui.statistics

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class StatisticsViewModelFactory(private val application: Application) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = StatisticsViewModel(application) as T
}
