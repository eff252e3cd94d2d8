/*
 * Gives the dream screens a repository built on the app database's DAO, a live tag list fed by the
 * repository's tag query, and insert and update calls that save a dream and then its tags on a
 * background IO coroutine.
 */
package com.lornebex.lucidlynew.ui.dream

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.lornebex.lucidlynew.data.db.LucidlyDatabase
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag
import com.lornebex.lucidlynew.data.repository.LucidlyRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DreamViewModel(application: Application) : ViewModel() {
    private val lucidlyRepository: LucidlyRepositoryImpl

    var allTags: MediatorLiveData<List<Tag>>

    init {
        val dreamDao = LucidlyDatabase.getDatabase(
            application
        ).lucidlyDao()
        lucidlyRepository = LucidlyRepositoryImpl(dreamDao)
        // The mediator has one source, the repository's tag LiveData, and re-posts every list it
        // emits unchanged.
        allTags = MediatorLiveData()
        allTags.addSource(
            lucidlyRepository.getTags()
        ) { tags ->
            allTags.postValue(
                tags
            )
        }
    }

    fun insertDream(dream: Dream) {
        CoroutineScope(Dispatchers.IO).launch {
            // The dream is written first; its tags are passed on only afterwards and are skipped
            // when tags is null.
            lucidlyRepository.insertDream(dream)
            dream.tags?.let { lucidlyRepository.insertTags(it) }
        }
    }

    fun updateDream(dream: Dream) {
        CoroutineScope(Dispatchers.IO).launch {
            lucidlyRepository.updateDream(dream)
            dream.tags?.let { lucidlyRepository.insertTags(it) }
        }
    }
}
