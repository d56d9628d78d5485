/*
 * Records the device screen together with microphone audio into an MP4 file from inside a
 * foreground service. An ACTION_START intent carries the video width, height and projection result
 * data. The recorder is configured and prepared, and then a virtual display mirrors the screen
 * into its input surface. ACTION_STOP tears down the display, the projection and the recorder,
 * broadcasts the file path and stops the service. The recorder is created in onCreate and released
 * in onDestroy, and ACTION_START must arrive before ACTION_STOP because stopping reads the fields
 * that starting assigns.
 */
package com.vuforia.engine.native_sample

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VideoCaptureService : Service() {
    companion object {
        // this broadcast is sent when the screen capture stops
        const val ACTION_CAPTURE_STOPPED = "ACTION_CAPTURE_STOPPED"

        // this extra carries the file path of the recorded screen
        const val EXTRA_FILE_PATH = "EXTRA_FILE_PATH"

        // start and stop service actions
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"
        const val EXTRA_WIDTH = "EXTRA_WIDTH"
        const val EXTRA_HEIGHT = "EXTRA_HEIGHT"
        const val EXTRA_RESULT_DATA = "EXTRA_RESULT_DATA"
        private const val NOTIFICATION_CHANNEL_ID = "VideoCapture channel"
        private const val SERVICE_ID = 123
    }

    /**
     * These defaults apply only until a start intent sets them, and the intent's own fallbacks use
     * the same 480x640 values.
     */
    private var width: Int = 480
    private var height: Int = 640

    private lateinit var mediaRecorder: MediaRecorder
    private lateinit var mediaProjectionManager: MediaProjectionManager
    private lateinit var recordedFilePath: String
    private lateinit var mediaProjection: MediaProjection
    private lateinit var virtualDisplay: VirtualDisplay


    override fun onCreate() {
        super.onCreate()
        mediaProjectionManager =
            getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mediaRecorder = MediaRecorder()

        createNotificationChannel()
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_record_on)
            .build()
        // The service becomes foreground in onCreate, before any command is handled, so the
        // projection created later runs inside a foreground service.
        startForeground(SERVICE_ID, notification)
    }

    /**
     * Activity sends the Result data from MediaProjectionManager
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action does nothing, but the service stays running.
        when (intent?.action) {
            ACTION_START -> startRecording(intent)
            ACTION_STOP -> stopRecording()
        }

        //if this service is killed by the OS, do not restart it
        return START_NOT_STICKY
    }

    private fun startRecording(intent: Intent) {
        width = intent.getIntExtra(EXTRA_WIDTH, 480)
        height = intent.getIntExtra(EXTRA_HEIGHT, 640)

        val file = createFile()
        recordedFilePath = file.absolutePath

        // Only the bitrate and frame rate come from the high-quality camera profile; the frame
        // size comes from the intent.
        val profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)

        // MediaRecorder needs the sources set before the output format, and the format set before
        // the file, size and encoders; another order throws IllegalStateException.
        mediaRecorder.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(recordedFilePath)
            setVideoSize(width, height)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setVideoEncodingBitRate(profile.videoBitRate)
            setVideoFrameRate(profile.videoFrameRate)
        }

        // The recorder must be prepared before its surface can be handed to the virtual display;
        // if preparation fails, the service stops before any projection exists.
        try {
            mediaRecorder.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
            stopSelf()
            return
        }

        val resultData: Intent? = intent.getParcelableExtra(EXTRA_RESULT_DATA)

        // The result-data extra must be present, or the non-null assertion throws.
        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, resultData!!)
        // The mirrored screen is rendered at the same width and height as the video size, so
        // frames are not rescaled.
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "VideoCaptureService",
            width,
            height,
            resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mediaRecorder.surface,
            null,
            null
        )

        mediaRecorder.start()
    }

    private fun stopRecording() {
        // The display and projection are stopped first so that nothing is still drawing into the
        // recorder's surface when the recorder stops.
        virtualDisplay.release()
        mediaProjection.stop()
        mediaRecorder.stop()
        mediaRecorder.reset()

        // The path is handed to receivers because the file is named inside the service.
        val intent = Intent(ACTION_CAPTURE_STOPPED)
        intent.putExtra(EXTRA_FILE_PATH, recordedFilePath)
        sendBroadcast(intent)

        stopSelf()
    }

    private fun createFile(): File {
        // Millisecond precision keeps names distinct for recordings started within the same
        // second, and Locale.US keeps the digits ASCII.
        val filename = "VID_" + SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).format(Date()) + ".mp4"
        return File(getExternalFilesDir(null), filename)
    }

    override fun onDestroy() {
        mediaRecorder.release()
        super.onDestroy()
    }

    /**
     * Returning null means the service cannot be bound and is controlled only through start
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The channel must exist before startForeground posts a notification on it, and low importance
     * keeps that notification silent.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Video Capture Service Channel",
            NotificationManager.IMPORTANCE_LOW,
        )
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
}
