/*
 * Exposes the diary's dream list through one MediatorLiveData. Its single source is switched from
 * the repository's full list to search results. init builds the repository from the database DAO
 * and attaches the all-dreams source. Each searchDreams call swaps in a new one. Deletes run on
 * the IO dispatcher.
 */
package com.lornebex.lucidlynew.ui.diary

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.lornebex.lucidlynew.data.db.LucidlyDatabase
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.repository.LucidlyRepositoryImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DiaryViewModel(application: Application) : ViewModel() {
    private val lucidlyRepository: LucidlyRepositoryImpl
    /**
     * The UI should observe this rather than dreamsSource, since the source object changes on
     * every search.
     */
    var allDreams = MediatorLiveData<List<Dream>>()
    /**
     * Holds the currently attached source so that the next search can detach it.
     */
    private var dreamsSource: LiveData<List<Dream>>

    init {
        val lucidlyDao = LucidlyDatabase.getDatabase(application).lucidlyDao()
        lucidlyRepository = LucidlyRepositoryImpl(lucidlyDao)
        dreamsSource = lucidlyRepository.getAllDreams()
        allDreams.addSource(dreamsSource) { dreams ->
            allDreams.value = dreams
        }
    }

    fun searchDreams(query: String){
        // Each search's source replaces the one before (all dreams, or the last search), so only
        // the newest search sets the shown list.
        allDreams.removeSource(dreamsSource)
        dreamsSource = lucidlyRepository.searchDream(query)
        allDreams.addSource(dreamsSource) { dreams ->
            allDreams.value = dreams
        }
    }

    fun deleteDream(dream: Dream) {
        // Deleting the dream asynchronously using coroutines
        CoroutineScope(Dispatchers.IO).launch {
            lucidlyRepository.deleteDream(dream)
        }
    }
}
