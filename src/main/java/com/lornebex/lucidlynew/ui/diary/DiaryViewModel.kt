package com.lornebex.lucidlynew.ui.diary

import android.app.Application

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
    var allDreams = MediatorLiveData<List<Dream>>()

    init {
        val lucidlyDao = LucidlyDatabase.getDatabase(application).lucidlyDao()
        lucidlyRepository = LucidlyRepositoryImpl(lucidlyDao)
        allDreams.addSource(lucidlyRepository.getAllDreams()) { dreams ->
            allDreams.value = dreams
        }
    }

    fun searchDreams(query: String){
        // Every search adds one more source to allDreams. Whichever attached source emits last
        // sets the shown list.
        allDreams.addSource(lucidlyRepository.searchDream(query)) { dreams ->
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
