/*
 * Exercises ResultActivity under Robolectric with a 3000-byte recording in the app's external
 * files folder and a fake media provider registered under the authority media, so saves into
 * MediaStore reach the test. Each test opens the screen with the path in EXTRA_FILE_PATH and
 * checks one outcome: playback or a toast for a missing file, a save with a dialog or error
 * toasts, sharing through a content URI, and deletion on close or destroy but not on recreation. A
 * last test covers the generated SurfaceBinding. Presses that start a save are followed by
 * idleUntil so results posted to the main looper are seen.
 */
package com.vuforia.engine.native_sample

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.VideoView
import com.vuforia.engine.native_sample.databinding.SurfaceBinding
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {

    /** The host's media provider, which Robolectric lacks: stores inserted videos in a folder. */
    class MediaProvider : ContentProvider() {
        /**
         * While giveUri is false, insert returns null. While writable is false, openFile throws.
         * Otherwise insert answers with the collection URI plus the given display name, and
         * openFile opens a file of that name in cacheDir/media.
         */
        var giveUri = true
        var writable = true
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? =
            if (giveUri) Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)) else null
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            if (!writable) throw FileNotFoundException("read-only volume")
            // The file name is the URI's last segment, which insert set to the display name, so
            // the copy can be found later by the recording's own name.
            val dir = File(context!!.cacheDir, "media").apply { mkdirs() }
            return ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        }
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var video: File
    private lateinit var media: MediaProvider

    @Before
    fun setUp() {
        // The name follows the VID_ pattern that VideoCaptureServiceTest expects from a recording.
        video = File(app.getExternalFilesDir(null), "VID_2026_12_18_10_00_00_000.mp4")
        // The bytes run 0 to 255 and repeat, so a byte-for-byte comparison can tell a truncated or
        // shifted copy from a correct one.
        video.writeBytes(ByteArray(3000) { it.toByte() })
        media = Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun open(path: String?): ActivityController<ResultActivity> =
        Robolectric.buildActivity(ResultActivity::class.java,
            Intent(app, ResultActivity::class.java).putExtra("EXTRA_FILE_PATH", path)).setup()

    private fun clickAndWait(activity: ResultActivity, id: Int, done: () -> Boolean) {
        activity.findViewById<android.view.View>(id).performClick()
        idleUntil(done = done)
    }

    @Test
    fun playsRecordedFileOrSaysWhyNot() {
        val activity = open(video.absolutePath).get()
        assertEquals(video.canonicalPath, shadowOf(activity.findViewById<VideoView>(R.id.videoView)).videoPath)

        // A null path and a path to a missing file each end in their own toast instead of
        // playback.
        open(null)
        assertEquals("No video file found.", ShadowToast.getTextOfLatestToast())
        open(File(video.parentFile, "gone.mp4").absolutePath)
        assertEquals("Video file does not exist.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadCopiesIntoMediaStoreAndConfirms() {
        val activity = open(video.absolutePath).get()
        // The confirmation dialog appears only once the save has reported back, so the test waits
        // for it.
        clickAndWait(activity, R.id.ib_download) { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Video has been saved to internal storage",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The copy is found under the recording's name, the display name the provider received.
        assertTrue(video.readBytes().contentEquals(File(app.cacheDir, "media/${video.name}").readBytes()))
    }

    @Test
    fun downloadWithoutUriOrWithWriteErrorToasts() {
        val activity = open(video.absolutePath).get()
        // With no URI from insert, the save stops before writing, and the toast names the file.
        media.giveUri = false
        clickAndWait(activity, R.id.ib_download) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Couldn't create a video Uri\n${video.name}", ShadowToast.getTextOfLatestToast())

        media.giveUri = true
        media.writable = false
        // One second of looper time is longer than the 500 ms window of
        // setDebounceOnClickListener, so if the button uses it, the second press is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // The first toast is still counted, so the second failure makes the count 2.
        clickAndWait(activity, R.id.ib_download) { ShadowToast.shownToastCount() == 2 }
        // The toast carries the URI that could not be opened for writing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't save the video\ncontent://media/"))
        // Neither failure shows the confirmation dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun shareOffersVideoThroughFileProvider() {
        val activity = open(video.absolutePath).get()
        activity.findViewById<android.view.View>(R.id.ib_share).performClick()
        // The activity starts a chooser that wraps the actual send intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share video", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content URI under the package's file provider authority and a recordings
        // path, ending in the file's name.
        assertEquals("content://com.vuforia.engine.native_sample/recordings/${video.name}", uri.toString())
    }

    @Test
    fun closeAndDestroyDeleteRecording() {
        val activity = open(video.absolutePath).get()
        // Close deletes the recording and finishes the screen.
        activity.findViewById<android.view.View>(R.id.ib_close).performClick()
        assertFalse(video.exists())
        assertTrue(activity.isFinishing)

        video.writeText("again")
        // recreate() destroys and rebuilds the activity as a rotation does; the recording has to
        // survive that.
        val rotated = open(video.absolutePath).recreate().get()
        assertTrue("kept across rotation", video.exists())
        assertEquals(video.canonicalPath, shadowOf(rotated.findViewById<VideoView>(R.id.videoView)).videoPath)

        // Saving, then closing before the copy is done: no dialog or toast on the closed screen.
        val saving = open(video.absolutePath)
        saving.get().findViewById<android.view.View>(R.id.ib_download).performClick()
        // The destroy comes right after the press, before the save has finished, and still deletes
        // the file.
        saving.destroy()
        assertFalse(video.exists())
        // Runs the looper a full second with a condition that never holds, giving any late save
        // result time to post.
        idleUntil(1000) { false }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun surfaceBindingBindsCameraPreviewOrNamesMissingId() {
        val binding = SurfaceBinding.inflate(LayoutInflater.from(app))
        assertTrue(binding.root is RelativeLayout)
        assertSame(binding.camerapreview, binding.root.findViewById(R.id.camerapreview))

        // bind on a layout that lacks camerapreview throws, and the message names the missing id
        // by its resource name.
        val error = assertThrows(NullPointerException::class.java) { SurfaceBinding.bind(FrameLayout(app)) }
        assertEquals("Missing required view with ID: com.vuforia.engine.native_sample:id/camerapreview", error.message)
    }
}
