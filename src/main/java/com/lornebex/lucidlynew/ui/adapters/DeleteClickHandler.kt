/*
 * Callback through which a list hands over the recording the user chose to delete.
 */
package com.lornebex.lucidlynew.ui.adapters

import com.lornebex.lucidlynew.data.model.AudioRecord

interface DeleteClickHandler {
    fun deleteClick(audioRecord: AudioRecord)
}
