/*
 * Declares adding video files, listing them, and fetching the last one or null.
 */
package com.vuforia.engine.native_sample

interface FileController {

    fun getItems(): List<VideoFile>
    fun getLastItem(): VideoFile?
    fun addItem(videoFile: VideoFile)

}
