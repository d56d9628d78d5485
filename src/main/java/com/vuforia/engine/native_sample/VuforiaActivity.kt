/*
 * Runs an AR camera screen. A native library draws the camera frames, and a looping video is
 * overlaid on detected targets. The GLSurfaceView renderer calls native configure and render
 * functions on the GL thread. A MediaPlayer decodes video into a SurfaceTexture that is bound to
 * an external OES texture, and each new frame triggers a redraw. The static setVideo and
 * setVideoLocal entry points reach the live activity through a weak reference and pick a video by
 * name. Screen recording asks for media-projection consent, hands the result to
 * VideoCaptureService, and receives the saved file path back through a local broadcast. Camera
 * permission must be granted before initAR runs on a background thread; initDone then starts AR
 * and reveals the GL view.
 */
package com.vuforia.engine.native_sample

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.projection.MediaProjectionManager
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.app.NavUtils
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import com.vuforia.engine.native_sample.ViewKt.setDebounceOnClickListener

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Timer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.concurrent.schedule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VuforiaActivity : AppCompatActivity(), GLSurfaceView.Renderer, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Holds the native library load and the static entry points that need no activity reference.
     */
    companion object {

        init {
            // Runs when the companion is first initialised, so the library is loaded before any
            // external function of this class is called.
            System.loadLibrary("VuforiaSample")
        }

        /**
         * These request codes tell the permission and activity-result callbacks apart;
         * onActivityResult only acts on MEDIA_PROJECTION_REQUEST_CODE.
         */
        const val RECORD_AUDIO_PERMISSION_REQUEST_CODE = 2
        const val CAMERA_PERMISSION_REQUEST_CODE = 1
        const val MEDIA_PROJECTION_REQUEST_CODE = 3
        /**
         * A weak reference lets static callers reach the activity without keeping it alive; it is
         * assigned in onCreate.
         */
        private var instance: WeakReference<VuforiaActivity>? = null

        @JvmStatic
        fun getInstance(): VuforiaActivity? {
            return instance?.get()
        }

        external fun getImageTargetId(): Int
        external fun getModelTargetId(): Int

        @JvmStatic
        @Throws(IOException::class)
        fun setVideo(url: String, name: String) {
            Log.i("VuforiaSample", url)
            Log.i("VuforiaSample", name)

            getInstance()?.setVideoData(url, name)
        }

        /**
         * Forwards a target name and its size to setVideoDataFromTarget; it does nothing when no
         * activity is alive.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun setVideoLocal(name: String, sizeX: Float, sizeY: Float) {
            Log.i("VuforiaSample", name)

            getInstance()?.setVideoDataFromTarget(name, sizeX, sizeY)
        }

    }


    private lateinit var groupControls: Group
    private lateinit var groupControlsTop: Group
    /**
     * Set optimistically on the record tap, then confirmed or reset to false in onActivityResult.
     */
    private var isRecording = false // Track the recording state
    private lateinit var recordButton: ImageButton
    /**
     * Forces configureRendering on the next drawn frame; it starts true so the first frame always
     * configures.
     */
    private var mSurfaceChanged: Boolean = false
    private lateinit var logoImage: ImageView
    private var mProgressIndicatorLayout: RelativeLayout? = null

    /**
     * Target kind read from the launching intent's "Target" extra (default 0) and passed to
     * initAR.
     */
    private var mTarget: Int = 0
    private lateinit var mediaProjectionManager: MediaProjectionManager
    private var broadcastReceiver: BroadcastReceiver? = null

    val REQUIRED_PERMISSIONS: Array<String> = arrayOf(Manifest.permission.CAMERA)
    /**
     * Name-to-URL pairs; addItem keeps names unique, so the first URL registered for a name wins.
     */
    val items = mutableListOf<Item>()

    /**
     * Created on first use without synchronisation; its only use is from the broadcast receiver.
     */
    private val fileController: FileController by lazy(LazyThreadSafetyMode.NONE) { FileControllerImpl() }

    private lateinit var mGLView: GLSurfaceView
    private var mGestureDetector: GestureDetectorCompat? = null
    private var mFlash = false
    private var mVuforiaStarted = false
    /**
     * Display rotation seen at the last configureRendering; onDrawFrame compares it with the
     * current rotation each frame.
     */
    private var mWindowDisplayRotation = 0
    /**
     * Texture name created in onSurfaceCreated; it stays 0 until the GL surface exists.
     */
    private var videoTextureId = 0
    /**
     * True while a camera permission request is pending, so onResume does not start AR behind the
     * permission dialog.
     */
    private var mPermissionsRequested = false
    /**
     * GL surface size from onSurfaceChanged, used for rendering and sent to the capture service as
     * the recording size.
     */
    private var mWidth = 0
    private var mHeight = 0
    private var mediaPlayer: MediaPlayer? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var isSoundOn = true
    /**
     * Filled from the prepared MediaPlayer; both stay 0 until the first video is prepared.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    private lateinit var actionMenu: LinearLayout
    private lateinit var menuButton: ImageButton
    private var isActionMenuShown = false
    private lateinit var progressBar: ProgressBar

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Polls every 100 ms until the player reports it is playing, then hides the loading overlay
     * and stops. It is posted from the prepared listener and removed in onDestroy.
     */
    private val checkPlaybackRunnable = object : Runnable {
        override fun run() {
            if (mediaPlayer?.isPlaying == true) {
                // Video is playing, hide the progress bar
                mProgressIndicatorLayout?.visibility = View.GONE
                handler.removeCallbacks(this) // Stop checking
            } else {
                // Video is not playing, check again in 100ms
                handler.postDelayed(this, 100)
            }
        }
    }

    /**
     * Source of the current player; setVideoData compares against it so the same URL is not
     * reloaded.
     */
    private var mediaPlayerUrl: String? = null
    /**
     * Physical target size passed to renderAliveFrame; it is updated on every
     * setVideoDataFromTarget call.
     */
    private var mTargetHeight: Float = 0f
    private var mTargetWidth: Float = 0f

    /**
     * Wires up the views, the GL surface and the capture receiver. AR initialisation starts here
     * only if camera permission is already held.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vuforia)

        progressBar = findViewById(R.id.progress_circular)
        logoImage = findViewById(R.id.logo_image)
        groupControls = findViewById(R.id.group_controls)
        groupControlsTop = findViewById(R.id.group_controls_top)
        recordButton = findViewById(R.id.ib_record)

        val container = findViewById<FrameLayout>(R.id.container)
        val flashControlButton = findViewById<ImageButton>(R.id.action_menu_flash)
        val infoButton = findViewById<ImageButton>(R.id.ib_info)
        val soundControlButton = findViewById<ImageButton>(R.id.action_menu_sound)
        menuButton = findViewById(R.id.menu_button)
        actionMenu = findViewById(R.id.action_menu)

        setupActions()

        // Set before initialisation so the static setVideo callbacks can find this activity.
        instance = WeakReference(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        mTarget = intent.getIntExtra("Target", 0)
        mVuforiaStarted = false
        mSurfaceChanged = true

        mGLView = GLSurfaceView(this)
        mGLView.holder.addCallback(this)
        // GLSurfaceView requires the client version to be set before setRenderer; the renderer
        // then runs on its own GL thread.
        mGLView.setEGLContextClientVersion(3)
        mGLView.setRenderer(this)
        container.addView(mGLView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Kept hidden until initDone makes it visible after AR has started.
        mGLView.visibility = View.GONE

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must come after mGLView is created, because makeFullScreen sets flags on it.
        makeFullScreen()

        // A full-screen loading overlay added above the content. It is shown while a video loads
        // and hidden again by the playback poll or by rendering.
        mProgressIndicatorLayout = View.inflate(applicationContext, R.layout.progress_indicator, null) as RelativeLayout
        this.addContentView(
            mProgressIndicatorLayout,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        mProgressIndicatorLayout?.visibility = View.GONE // Hide the progress indicator

        infoButton.setDebounceOnClickListener {
            val dialogFragment = SplashDialogFragment.create()
            dialogFragment.show(supportFragmentManager, "SplashDialog")
        }

        flashControlButton.setDebounceOnClickListener {
            toggleFlashlight(flashControlButton)
        }

        soundControlButton.setDebounceOnClickListener {

            toggleSound(soundControlButton)
        }

        recordButton.setDebounceOnClickListener {
            handleRecordButtonClick()
        }

        // Without permission, onResume requests it and onRequestPermissionsResult starts
        // initialisation instead.
        if (runtimePermissionsGranted()) {

            // Unconfined starts on the calling thread; initializeVuforia then moves the native
            // call onto the Default dispatcher.
            GlobalScope.launch(Dispatchers.Unconfined) {
                initializeVuforia()
            }
        }

        mGestureDetector = GestureDetectorCompat(this, GestureListener())

        // When the capture service reports a stop with a file path, the file is recorded,
        // ResultActivity opens and the top controls return. A stop broadcast without a path is
        // ignored.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "ACTION_CAPTURE_STOPPED") {
                    val filePath = intent.getStringExtra("EXTRA_FILE_PATH")
                    if (filePath != null) {
                        addRecordedFileToController(File(filePath))

                        groupControlsTop.visibility = View.VISIBLE
                    }
                }
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(
            this,
            broadcastReceiver,
            IntentFilter("ACTION_CAPTURE_STOPPED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * The menu button toggles the action menu. A touch-down on the container outside the menu's
     * bounds closes it, and the listener returns true, so the container consumes every touch.
     */
    private fun setupActions() {
        menuButton.setOnClickListener {
            if (!isActionMenuShown) {
                showActionMenu()
            } else {
                hideActionMenu()
            }
        }

        val container = findViewById<View>(R.id.container)

        container.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN && isActionMenuShown) {
                val actionMenuRect = Rect()
                actionMenu.getHitRect(actionMenuRect)

                if (!actionMenuRect.contains(event.x.toInt(), event.y.toInt())) {
                    hideActionMenu()
                }
            }
            true
        }
    }

    private fun showActionMenu() {
        actionMenu.visibility = View.VISIBLE
        isActionMenuShown = true
    }

    private fun hideActionMenu() {
        actionMenu.visibility = View.GONE
        isActionMenuShown = false
    }


    /**
     * Adds the recorded file to the file controller, then opens the result screen with its path.
     */
    private fun addRecordedFileToController(file: File) {
        Log.i("VUFORIA", file.absolutePath)
        fileController.addItem(VideoFile(file))
        openResultActivity(file)
    }

    private fun openResultActivity(file: File) {
        val intent = Intent(this, ResultActivity::class.java)
        intent.putExtra("EXTRA_FILE_PATH", file.absolutePath)
        startActivity(intent)
    }

    /**
     * The icon shows the action the next tap performs: while the torch is on (mFlash true) it
     * shows ic_flash_off.
     */
    private fun toggleFlashlight(button: ImageButton) {
        mFlash = !mFlash
        button.setImageResource(if (!mFlash) R.drawable.ic_flash_on else R.drawable.ic_flash_off)
        if (mFlash) startFlash() else stopFlash()
    }

    /**
     * Changes the volume of the current player only; setVideoData applies isSoundOn again to each
     * new player.
     */
    private fun toggleSound(button: ImageButton) {
        isSoundOn = !isSoundOn
        button.setImageResource(if (isSoundOn) R.drawable.ic_sound_on else R.drawable.ic_sound_off)
        if (isSoundOn) mediaPlayer?.setVolume(1.0f, 1.0f) else mediaPlayer?.setVolume(0.0f, 0.0f)
    }

    /**
     * When not recording, this starts the consent flow and flips isRecording to true at once;
     * onActivityResult sets it back to false if consent is denied. When recording, it stops
     * capture and restores the bottom controls.
     */
    private fun handleRecordButtonClick() {
        if (isRecording) {
            stopCapturing()
            recordButton.setImageResource(R.drawable.ic_record_off)
            groupControls.visibility = View.VISIBLE
        } else {
            startCapturing()
            recordButton.setImageResource(R.drawable.ic_record_on)
        }
        isRecording = !isRecording
    }

    /**
     * The audio permission prompt and the projection consent are launched back to back; the
     * projection request does not wait for the permission answer.
     */
    private fun startCapturing() {
        if (!isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            requestPermission(Manifest.permission.RECORD_AUDIO, RECORD_AUDIO_PERMISSION_REQUEST_CODE)
        }
        startMediaProjectionRequest()
    }

    /**
     * Pauses the video and tells the capture service to stop. The saved file comes back through
     * the ACTION_CAPTURE_STOPPED receiver.
     */
    private fun stopCapturing() {
        mediaPlayer?.pause()
        val stopIntent = Intent(this, VideoCaptureService::class.java).apply {
            action = "ACTION_STOP"
        }
        startService(stopIntent)
    }

    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission(permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    /**
     * Shows the system screen-capture consent; the answer arrives in onActivityResult with
     * MEDIA_PROJECTION_REQUEST_CODE.
     */
    private fun startMediaProjectionRequest() {
        mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), MEDIA_PROJECTION_REQUEST_CODE)
    }


    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * On consent, hides the top controls and the action menu, then starts the capture service in
     * the foreground. It passes the projection result and the GL surface size, which is 0x0 if no
     * surface has been sized yet.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MEDIA_PROJECTION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                isRecording = true
                recordButton.setImageResource(R.drawable.ic_record_on)
                groupControlsTop.visibility = View.GONE
                actionMenu.visibility = View.GONE

                val startIntent = Intent(this, VideoCaptureService::class.java).apply {
                    action = "ACTION_START"
                    putExtra("EXTRA_RESULT_DATA", data)
                    putExtra("EXTRA_WIDTH", mWidth)
                    putExtra("EXTRA_HEIGHT", mHeight)
                }
                ContextCompat.startForegroundService(this, startIntent)

            } else {
                isRecording = false
                recordButton.setImageResource(R.drawable.ic_record_off)
                showToast("Request to obtain MediaProjection denied.")
            }
        }
    }


    /**
     * Runs when the video decoder posts a frame; the redraw lets onDrawFrame latch it with
     * updateTexImage.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        // This method is called when a new frame is available.
        mGLView.requestRender()
    }

    /**
     * Stops native AR and pauses the video before the superclass pause; the overlay is hidden on
     * the UI thread.
     */
    override fun onPause() {
        // Stop AR
        stopAR()

        mediaPlayer?.pause()
        runOnUiThread { mProgressIndicatorLayout?.visibility = View.GONE }

        // Call the superclass's onPause()
        super.onPause()
    }

    /**
     * Restarts AR only after a previous start succeeded (mVuforiaStarted) and no permission
     * request is pending; the first start happens in initDone.
     */
    override fun onResume() {
        super.onResume()

        // Go full screen
        makeFullScreen()

        if (runtimePermissionsGranted()) {
            if (!mPermissionsRequested && mVuforiaStarted) {
                GlobalScope.launch(Dispatchers.Unconfined) {
                    startAR()
                }
            }
        } else {
            // This uses request code 0; onRequestPermissionsResult does not check the code, so any
            // result is handled the same way.
            ActivityCompat.requestPermissions(this@VuforiaActivity, REQUIRED_PERMISSIONS, 0)
            mPermissionsRequested = true
        }
    }

    /**
     * Tears down AR in order (stop, then deinit), closes every activity of the task, then ends the
     * process.
     */
    override fun onBackPressed() {
        // Hide the camera view and finish the activity
        mGLView.visibility = View.INVISIBLE
        // Stop the camera and the renderer
        stopAR()
        mVuforiaStarted = false

        deinitAR()

        // Finish all the activities
        finishAffinity()

        // Terminate the process afterwards
        System.exit(0)
    }

    // Handle the Up button
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Retrieve the result of requesting permission
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Any permission result clears the pending flag; an empty array means the dialog was
        // cancelled, which ends the activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        mPermissionsRequested = false
        if (permissions.isEmpty()) {
            // Request was cancelled
            Toast.makeText(
                this,
                "The permission request was cancelled. You must grant Camera permission to access AR features of this application.",
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        if (runtimePermissionsGranted()) {

            GlobalScope.launch(Dispatchers.Unconfined) {
                initializeVuforia()
            }
        } else {
            Toast.makeText(
                this,
                "You must grant Camera permission to access AR features of this application.",
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    // Process Single Tap event to trigger autofocus
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Focuses once, then restores continuous focus 2000 ms later on a non-daemon Timer thread;
         * each tap creates a new Timer.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Trigger autofocus and restore it after 2 seconds
            cameraPerformAutoFocus()
            Timer("RestoreAutoFocus", false).schedule(2000) {
                cameraRestoreAutoFocus()
            }
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            return true
        }
    }

    external fun cameraPerformAutoFocus()
    external fun cameraRestoreAutoFocus()

    /**
     * Feeds the gesture detector and still returns the default result.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Process the Gestures
        mGestureDetector?.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    /**
     * Hides the status and navigation bars with sticky immersive flags on the GL view and enables
     * the Up arrow; it is called again in onResume.
     */
    private fun makeFullScreen() {
        mGLView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    private external fun initAR(activity: Activity, assetManager: AssetManager, target: Int)

    private external fun setTextures(astronautWidth: Int, astronautHeight: Int, astronautBytes: ByteBuffer,
                             landerWidth: Int, landerHeight: Int, landerBytes: ByteBuffer)

    /**
     * ANDs the grant state of every entry in REQUIRED_PERMISSIONS, so one denial, for example of
     * CAMERA, makes the result false.
     */
    private fun runtimePermissionsGranted(): Boolean {
        var autoGranted = true
        for (permission in REQUIRED_PERMISSIONS) {
            val permissionState = ContextCompat.checkSelfPermission(this, permission)
            autoGranted = autoGranted and (permissionState == PackageManager.PERMISSION_GRANTED)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        }

        return autoGranted
    }

    /**
     * Shows a modal error whose OK button stops and deinitialises AR, then finishes. Creation is
     * posted to Main, so this can be called from any thread.
     */
    private fun presentError(message: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setTitle(R.string.error_dialog_title)
        builder.setPositiveButton(R.string.ok,
            { dialog, id ->
                stopAR()
                deinitAR()
                finish()
            })

        GlobalScope.launch(Dispatchers.Main) {
            val errorDialog = builder.create()
            errorDialog.show()
        }
    }

    /**
     * Suspends while initAR runs on a Default-dispatcher thread, keeping the native initialisation
     * off the UI thread.
     */
    private suspend fun initializeVuforia() {
        withContext(Dispatchers.Default) {
            // Launch `initAR` in a background thread (by not using Main dispatcher)
            initAR(this@VuforiaActivity, assets, mTarget)
        }
    }

    /**
     * Records whether startAR succeeded, which gates all drawing in onDrawFrame. View changes are
     * posted to Main, so this works from any thread.
     */
    private fun initDone() {
        // now that everything is initialized,
        // we can fully start augmenting the world
        mVuforiaStarted = startAR()
        if (!mVuforiaStarted) {
            Log.e("VuforiaSample", "Failed to start AR")
        }

        GlobalScope.launch(Dispatchers.Main) {
            mGLView.visibility = View.VISIBLE
            groupControlsTop.visibility = View.GONE
            actionMenu.visibility = View.GONE
            groupControls.visibility = View.VISIBLE
        }
    }

    private external fun configureRendering(width: Int, height: Int, orientation: Int, windowDisplayRotation: Int): Boolean

    /**
     * Runs on the GL thread. After native initRendering, it creates the external OES texture with
     * linear filtering that the video SurfaceTexture streams into. A SurfaceTexture built before
     * this runs would use texture 0.
     */
    override fun onSurfaceCreated(unused: GL10?, config: EGLConfig?) {
        initRendering()
        Log.i("MYVuforia", "Inside onSurfaceCreated")
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        videoTextureId = textures[0]

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId)
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
    }

    private external fun initRendering()
    /**
     * Throws a RuntimeException on the first pending GL error other than GL_NO_ERROR, after
     * logging it with the operation name.
     */
    private fun checkGlError(op: String) {
        var error: Int
        while (GLES30.glGetError().also { error = it } != GLES30.GL_NO_ERROR) {
            val errorMessage = "$op: glError $error"
            Log.e("SAMPLEOpenGL", errorMessage)
            throw RuntimeException(errorMessage)
        }
    }
    /**
     * Compiles a shader of the given type. On failure it logs the info log, deletes the shader and
     * returns 0; otherwise it returns the shader name.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES30.glCreateShader(type)
        checkGlError("glCreateShader type=$type")
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)

        val compiled = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            Log.e("SAMPLEOpenGL", "Could not compile shader $type:")
            Log.e("SAMPLEOpenGL", GLES30.glGetShaderInfoLog(shader))
            GLES30.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * Draws only after AR has started. It reconfigures when the surface changed or the display
     * rotated, latches the newest video frame and lets native code render. A result of 1 hides the
     * loading views, or pauses the video once they are hidden. A result of 2 resumes a paused
     * video. Any other value changes nothing. For example, the first 1 hides the progress bar, and
     * a later 1 then pauses playback.
     */
    override fun onDrawFrame(gl: GL10?) {
        if (mVuforiaStarted) {
            if (mSurfaceChanged || mWindowDisplayRotation != windowManager.defaultDisplay.rotation) {
                mSurfaceChanged = false
                mWindowDisplayRotation = windowManager.defaultDisplay.rotation
                configureRendering(mWidth, mHeight, resources.configuration.orientation, mWindowDisplayRotation)
            }
            surfaceTexture?.updateTexImage()

            // The last argument reports whether the loading overlay is hidden, for the native
            // renderer to use.
            val isTextureVisible = renderAliveFrame(videoWidth, videoHeight, videoTextureId, mTargetWidth, mTargetHeight, mProgressIndicatorLayout?.visibility == View.GONE)

            when {
                isTextureVisible == 1 && progressBar.visibility != View.GONE -> {
                    // Hide loading indicator for images
                    GlobalScope.launch(Dispatchers.Main) {
                        progressBar.visibility = View.GONE
                        logoImage.visibility = View.GONE
                    }

                    runOnUiThread { mProgressIndicatorLayout?.visibility = View.GONE }
                }

                isTextureVisible == 1 && mediaPlayer?.isPlaying == true -> {
                    mediaPlayer?.pause()
                    runOnUiThread { mProgressIndicatorLayout?.visibility = View.GONE }
                }

                isTextureVisible == 2 && mediaPlayer?.isPlaying == false -> mediaPlayer?.start()
            }
        }
    }


    private external fun renderFrame(): Boolean
    private external fun renderAliveFrame(videoWidth: Int, videoHeight: Int, videoTextureId: Int,
                                     targetWidth: Float, targetHeight: Float, isOverlayHidden: Boolean): Int

    /**
     * Only stores the size and raises the flag; the native reconfiguration happens on the next
     * onDrawFrame.
     */
    override fun onSurfaceChanged(unused: GL10?, width: Int, height: Int) {
        mWidth = width
        mHeight = height
        mSurfaceChanged = true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // empty
    }

    private external fun startAR(): Boolean
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // empty
    }

    /**
     * SurfaceHolder callbacks arrive on the UI thread, so native rendering is torn down from there
     * when the surface goes away.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        deinitRendering()
    }

    private external fun stopAR()
    private external fun deinitAR()
    private external fun deinitRendering()

    external fun startFlash()
    external fun stopFlash()

    /**
     * Unregisters the capture receiver, stops the playback poll, and releases the player and its
     * texture.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        handler.removeCallbacks(checkPlaybackRunnable)
        // Release the MediaPlayer to free up system resources
        mediaPlayer?.release()
        surfaceTexture?.release()

    }

    /**
     * Ignores a repeated name. If "a" is added with url1 and then url2, findItemByName("a") still
     * returns url1.
     */
    fun addItem(name: String, url: String) {
        if(items.none { it.name == name }){
            items.add(Item(name, url))
        } else {
            Log.i("MYVuforia", "Item is already available in data")
        }
    }

    fun findItemByName(name: String): Item? {
        return items.find { it.name == name }
    }



    /**
     * Registers the name and reloads only when the source differs from mediaPlayerUrl. It releases
     * the old player and texture, shows the overlay and prepares asynchronously. Once prepared,
     * the player loops, starts, stores the video size and starts the playback poll.
     */
    @Throws(IOException::class)
    fun setVideoData(dataSource: String, name: String) {
        Log.i("MYVuforia", "Inside setVideoData")
        Log.i("MYVuforia", dataSource)
        addItem(name, dataSource)
        if (dataSource != mediaPlayerUrl) {
            mediaPlayerUrl = dataSource
            mediaPlayer?.release()
            surfaceTexture?.release()
            mediaPlayer = MediaPlayer()
            runOnUiThread { mProgressIndicatorLayout?.visibility = View.VISIBLE }
            mediaPlayer?.setDataSource(mediaPlayerUrl)
            mediaPlayer?.setOnPreparedListener { mediaPlayer ->
                mediaPlayer.isLooping = true
                mediaPlayer.start() // Start video playback
                this.videoWidth = mediaPlayer.videoWidth
                this.videoHeight = mediaPlayer.videoHeight
                handler.post(checkPlaybackRunnable) // Check playback status every 100ms
            }

            // Mute/Unmute audio based on sound setting

            if (isSoundOn) mediaPlayer?.setVolume(1.0f, 1.0f) else mediaPlayer?.setVolume(0.0f, 0.0f)


            mediaPlayer?.prepareAsync()
            // The new SurfaceTexture streams into videoTextureId, and each decoded frame calls
            // onFrameAvailable.
            surfaceTexture = SurfaceTexture(videoTextureId)
            surfaceTexture!!.setOnFrameAvailableListener(this)
            val videoSurface = Surface(surfaceTexture)
            mediaPlayer?.setSurface(videoSurface)

            videoSurface.release()
        }
    }

    /**
     * Stores the target size even when the name is unknown. It switches video only when the name
     * maps to a URL different from the one already loaded.
     */
    @Throws(IOException::class)
    fun setVideoDataFromTarget(name: String, sizeX: Float, sizeY: Float) {
        Log.i("VuforiaSample1", name)
        val item = findItemByName(name)
        mTargetHeight = sizeY
        mTargetWidth = sizeX
        if (item != null) {
            Log.i("VuforiaSample1", "Found item: Name: ${item.name}, URL: ${item.url}")
        } else {
            Log.i("VuforiaSample1", "Item with name \"${name}\" not found.")
        }
        if (item != null) {
            mediaPlayerUrl?.let { Log.i("VuforiaSample1", it) }
            if (item.url != mediaPlayerUrl) {
                item.url?.let { Log.i("VuforiaSample1", it) }
                Log.i("VuforiaSample1", item.name)
                Log.i("VuforiaSample1", item.url)
                setVideoData(item.url, item.name)
            }
        }
    }

    private fun muteAudio() {
    }

    private fun unMuteAudio() {
    }

}
