package com.vuforia.engine.native_sample

/**
 * A recognised picture and the URL of the video that plays over it.
 */
data class Item(val name: String, val url: String)
