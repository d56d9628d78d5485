/*
 * Plays a recorded video full screen and lets the user close, save or share it. The video's path
 * arrives in the EXTRA_FILE_PATH intent extra, and onCreate turns it into cachedFile and starts
 * playback in the VideoView. The share and download paths both read cachedFile. Saving runs on the
 * IO dispatcher: createVideoUri inserts a MediaStore row, then downloadVideo copies the file into
 * it and reports back on the main thread. The cached file is deleted on back press and on final
 * destruction, and the activity's coroutine scope is cancelled in onDestroy.
 */
package com.vuforia.engine.native_sample

import android.app.AlertDialog
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own CoroutineScope by forwarding to a Main-dispatcher scope, so the bare launch in
 * downloadVideo belongs to this activity and is cancelled with it.
 */
class ResultActivity : AppCompatActivity(), CoroutineScope {
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    /**
     * LazyThreadSafetyMode.NONE skips locking, so the first read must come from a single thread.
     */
    private val fileController: FileController by lazy(LazyThreadSafetyMode.NONE) { FileControllerImpl() }
    private fun fetchFileController(): FileController = fileController

    private var videoView: VideoView? = null
    private var cachedFile: File? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(R.layout.activity_result)

        // The display-cutout layout mode exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        supportActionBar?.hide()
        // The insets controller exists from API 30. Older versions fall back to FLAG_FULLSCREEN to
        // hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Show the video
        videoView = findViewById(R.id.videoView)

        // Add debounce on clicking buttons
        val backImageButton: ImageButton = findViewById(R.id.ib_close)
        val downloadButton: ImageButton = findViewById(R.id.ib_download)
        val shareButton: ImageButton = findViewById(R.id.ib_share)

        val filePath = intent.getStringExtra("EXTRA_FILE_PATH")
        // A missing extra leaves cachedFile null, and share and download then show a "No video
        // file" toast instead of acting.
        cachedFile = filePath?.let { File(it) }
        cachedFile?.let { file ->
            Log.i("VUFORIA", file.toString())
            if (file.exists()) {
                val mediaController = MediaController(this@ResultActivity)
                videoView?.let {
                    it.setVideoPath(file.canonicalPath)
                    it.setMediaController(mediaController)
                    it.start()
                }
            } else {
                showToast("Video file does not exist.")
            }
        } ?: run {
            showToast("No video file found.")
        }

        with(ViewKt) {
            backImageButton.setDebounceOnClickListener {
                onBackPressed()
            }
            downloadButton.setDebounceOnClickListener {
                downloadVideo()
            }
            shareButton.setDebounceOnClickListener {
                shareVideo()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Seeks to 1 ms each time the screen resumes. Playback itself is only started in onCreate.
        videoView?.seekTo(1)
    }

    /**
     * The file is removed before the activity finishes. onDestroy deletes it again, and that
     * second delete of a missing file just returns false.
     */
    override fun onBackPressed() {
        // Delete cached file
        cachedFile?.delete()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Cancels the pending save coroutines along with the scope, and the copy stops once it
        // reaches a suspension point.
        coroutineScope.cancel()
        // Delete cached file, unless the screen is only recreated, as on rotation
        if (!isChangingConfigurations) cachedFile?.delete()
        super.onDestroy()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs the insert on the IO dispatcher and resolves to null when the resolver cannot create
     * the row. From API 29 it targets the primary external volume explicitly.
     */
    private fun createVideoUri(filename: String): Deferred<Uri?> = coroutineScope.async(Dispatchers.IO) {
        val uri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            }
        // Only DISPLAY_NAME is set, taken unchanged from the cached file, so a cached file
        // clip.mp4 gives a row named clip.mp4.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
        }

        contentResolver.insert(uri, contentValues)
    }


    private fun shareVideo() {
        cachedFile?.let { file ->
            val uri = FileProvider.getUriForFile(applicationContext, "com.vuforia.engine.native_sample", file)
            ShareCompat.IntentBuilder(this)
                .setStream(uri)
                .setType("video/mp4")
                .setChooserTitle("Share video")
                .startChooser()
        } ?: run {
            showToast("No video file to share.")
        }
    }

    private fun downloadVideo() {
        cachedFile?.let { file ->
            launch(Dispatchers.IO) {
                // Suspends this IO coroutine until the MediaStore insert has finished.
                val destinationUri = createVideoUri(file.name).await()
                if (destinationUri == null) {
                    // Toasts and dialogs must be shown from the main thread, hence each switch to
                    // Dispatchers.Main.
                    withContext(Dispatchers.Main) {
                        showToast("Couldn't create a video Uri\n${file.name}")
                    }
                    return@launch
                }
                try {
                    contentResolver.openOutputStream(destinationUri, "w")?.use { output ->
                        file.inputStream().use { input ->
                            val buffer = ByteArray(1024)
                            // Copies in 1024-byte chunks until read returns -1. For example, a
                            // 2500-byte file is written as 1024, 1024 and 452 bytes.
                            var bytesRead = input.read(buffer)
                            while (bytesRead != -1) {
                                output.write(buffer, 0, bytesRead)
                                bytesRead = input.read(buffer)
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        showToast("Couldn't save the video\n$destinationUri")
                    }
                    return@launch
                }

                // Only reached when the copy finished without an IOException.
                withContext(Dispatchers.Main) {
                    AlertDialog.Builder(this@ResultActivity)
                        .setMessage("Video has been saved to internal storage")
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show()
                }
            }
        } ?: run {
            showToast("No video file to download.")
        }
    }
}
