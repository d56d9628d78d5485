package com.vuforia.engine.native_sample

import android.os.SystemClock
import android.view.View

object ViewKt {

    private const val DEBOUNCE_INTERVAL_MS = 500L

    /**
     * Runs the action on a click, and ignores a click that comes within DEBOUNCE_INTERVAL_MS of
     * the last one that ran it.
     */
    fun View.setDebounceOnClickListener(action: () -> Unit) {
        var lastClickTime: Long? = null
        setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            val last = lastClickTime
            if (last == null || now - last >= DEBOUNCE_INTERVAL_MS) {
                lastClickTime = now
                action()
            }
        }
    }
}
