/*
 * Keeps video files in memory in the order they were added, appending each at the tail and logging
 * every listing, lookup and addition.
 */
package com.vuforia.engine.native_sample

import android.util.Log
import java.util.ArrayDeque

class FileControllerImpl : FileController {

    private val items = ArrayDeque<VideoFile>()

    override fun getItems(): List<VideoFile> {

        Log.d("FileController", "Items: ${items.map { it.item.absolutePath }}")
        // Returns a new list, so callers cannot change the stored queue.
        return items.toList()
    }

    override fun getLastItem(): VideoFile? {

        // Null when nothing has been added yet.
        val lastItem = items.lastOrNull()
        Log.d("FileController", "Last item: ${lastItem?.item?.absolutePath}")
        return lastItem
    }

    override fun addItem(videoFile: VideoFile) {

        items.addLast(videoFile)
        Log.d("VUFORIA", "Added file: ${videoFile.item.absolutePath}")
    }

}
