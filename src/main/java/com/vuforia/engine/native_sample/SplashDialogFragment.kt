package com.vuforia.engine.native_sample

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Short info dialog on how to use the AR screen; OK closes it.
 */
class SplashDialogFragment : DialogFragment() {

    companion object {
        fun create(): SplashDialogFragment = SplashDialogFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.splash_title)
            .setMessage(R.string.splash_message)
            .setPositiveButton(R.string.ok, null)
            .create()
    }
}
