package com.vuforia.engine.native_sample

import java.io.File

/**
 * Single recorded video file.
 * @property item the video file
 */
data class VideoFile(val item: File)
