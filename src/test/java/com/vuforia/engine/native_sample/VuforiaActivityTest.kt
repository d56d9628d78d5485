/*
 * Launches the app's launcher activity, VuforiaActivity, under Robolectric and checks its camera
 * permission handling, error dialog and video overlay. It also covers the menu buttons, tap focus,
 * lifecycle, back handling and the screen recording flow. The AR side is observed through system
 * properties: camera.state, camera.torch and camera.focus are read after actions, and a test sets
 * camera.target to a name, a URL and two numbers before calling onDrawFrame to report a recognised
 * picture. Players the activity builds are collected through ShadowMediaPlayer's create listener.
 * Helpers pump the main looper so that posted UI work has run before each assertion.
 */
package com.vuforia.engine.native_sample

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import java.security.Permission
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VuforiaActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled in creation order by the listener that playable() installs, so players[0] is the
     * first one built.
     */
    private val players = mutableListOf<MediaPlayer>()

    @After
    fun tearDown() {
        // camera.target is cleared so it cannot leak into the next test, where the first frame
        // would otherwise see a recognised picture.
        System.clearProperty("camera.target")
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names, as the launcher does. */
    private fun launch(cameraGranted: Boolean, target: Int? = null): ActivityController<VuforiaActivity> {
        // Without the grant, the activity asks for the permission instead of starting AR.
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // An unknown target number, 7 in unknownTargetShowsErrorAndOkFinishes, leads to the error
        // dialog.
        target?.let { intent.putExtra("Target", it) }
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<VuforiaActivity>
        return Robolectric.buildActivity(launcher, intent).setup()
    }

    /**
     * Fails with "timed out" if the condition is still false after idleUntil's 5000 ms.
     */
    private fun waitUntil(condition: () -> Boolean) = assertTrue("timed out", idleUntil(done = condition))

    /**
     * The GL view is the first child of the container.
     */
    private fun glView(activity: Activity) =
        activity.findViewById<FrameLayout>(R.id.container).getChildAt(0) as GLSurfaceView

    /**
     * The overlay is the second child of the content root, after the inflated layout.
     */
    private fun overlay(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(1)

    /** Camera granted: waits until initAR has called initDone and its view changes ran. */
    private fun startAr(): ActivityController<VuforiaActivity> {
        val controller = launch(cameraGranted = true)
        waitUntil { glView(controller.get()).visibility == View.VISIBLE }
        return controller
    }

    /** Gives the host's player the media info for each URL, and collects the players built. */
    private fun playable(vararg urls: String) {
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // The shadow player rejects a data source that has no registered media info.
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so preparation
        // completes on the next looper pass.
        urls.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // One second of looper time runs the posted work and exceeds the 500 ms debounce window,
        // so if the buttons use setDebounceOnClickListener, consecutive clicks are not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun iconOf(activity: Activity, id: Int) =
        shadowOf(activity.findViewById<ImageButton>(id).drawable).createdFromResId

    @Test
    fun arStartsWhenCameraGranted() {
        val activity = startAr().get()
        println("Started ${activity.javaClass.name} under ${app.javaClass.name}: AR running, GL view shown")
        // started means AR is running; only the lower controls and the record button are shown,
        // and the top group stays hidden.
        assertEquals("started", System.getProperty("camera.state"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.group_controls_top).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.group_controls).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ib_record).visibility)
    }

    @Test
    fun withoutCameraPermissionItIsAskedAndRefusalFinishes() {
        val denied = launch(cameraGranted = false).get()
        assertTrue(Manifest.permission.CAMERA in shadowOf(denied).lastRequestedPermission.requestedPermissions)
        // Without permission the GL view stays hidden.
        assertEquals(View.GONE, glView(denied).visibility)
        // A denied grant makes the activity toast and finish.
        denied.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You must grant Camera permission"))
        assertTrue(denied.isFinishing)

        val cancelled = launch(cameraGranted = false).get()
        // Empty permission and result arrays stand for a cancelled request, which also toasts and
        // finishes.
        cancelled.onRequestPermissionsResult(0, arrayOf(), intArrayOf())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The permission request was cancelled"))
        assertTrue(cancelled.isFinishing)
    }

    @Test
    fun unknownTargetShowsErrorAndOkFinishes() {
        val activity = launch(cameraGranted = true, target = 7).get()
        // The error dialog appears only after the unknown target is reported, so the test waits
        // for it to show.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.error_dialog_title),
            dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Pressing OK deinitialises AR, which camera.state reads as deinit, and finishes the
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("deinit", System.getProperty("camera.state"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoPlaysOverRecognisedPicture() {
        val url = "https://example.com/poster.mp4"
        playable(url)
        val activity = startAr().get()
        // Robolectric has no GL context, so the renderer callbacks are called directly with null.
        activity.onSurfaceCreated(null, null)
        activity.onSurfaceChanged(null, 640, 480)

        // The native layer recognises the picture and hands over its video.
        System.setProperty("camera.target", "poster|$url|0.2|0.3")
        // One frame with a target builds exactly one player, for that target's URL.
        activity.onDrawFrame(null)
        assertEquals(1, players.size)
        val player = players[0]
        // Idling runs preparation and the start of playback; after that the player loops, and the
        // overlay and logo are hidden.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPlaying && player.isLooping)
        assertEquals(View.GONE, overlay(activity).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logo_image).visibility)

        // Out of view: the first frame hides the loading views, the next one pauses the player.
        System.clearProperty("camera.target")
        // Trace: frame one without a target posts the hiding of the loading views, frame two
        // pauses the player, and frame three with the target back resumes the same player, so
        // there is still only one.
        activity.onDrawFrame(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_circular).visibility)
        activity.onDrawFrame(null)
        assertFalse("paused out of view", player.isPlaying)
        System.setProperty("camera.target", "poster|$url|0.2|0.3")
        activity.onDrawFrame(null)
        assertTrue("resumed in view", player.isPlaying)
        assertEquals(1, players.size)
    }

    @Test
    fun setVideoBuildsPlayerOnlyForNewUrl() {
        val first = "https://example.com/a.mp4"
        val second = "https://example.com/b.mp4"
        playable(first, second)
        val controller = startAr()
        val activity = controller.get()
        activity.onSurfaceCreated(null, null)

        VuforiaActivity.setVideo(first, "a")
        // The overlay shows while the new player prepares.
        assertEquals(View.VISIBLE, overlay(activity).visibility)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("overlay hidden once playing", View.GONE, overlay(activity).visibility)

        // The same URL again builds nothing, and setVideoLocal with a name never given builds
        // nothing either, so the count stays 1.
        VuforiaActivity.setVideo(first, "a")
        VuforiaActivity.setVideoLocal("unknown", 1f, 1f)
        assertEquals(1, players.size)

        // Trace: setVideo(second) builds player 2 and releases player 1; setVideoLocal("a") for a
        // known name builds player 3 and releases player 2, so both replaced players end in END.
        VuforiaActivity.setVideo(second, "b")
        VuforiaActivity.setVideoLocal("a", 1f, 1f)
        assertEquals(3, players.size)
        assertEquals("replaced players are released", listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END),
            players.take(2).map { shadowOf(it).state })

        // Destroyed once the new player is prepared, before its pending playback check runs. As on
        // a device, a call on the released player throws.
        while (shadowOf(players[2]).state != ShadowMediaPlayer.State.STARTED) shadowOf(Looper.getMainLooper()).runOneTask()
        shadowOf(players[2]).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        controller.destroy()
        // Idling runs that pending check after destroy; the test passes only if nothing throws.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun menuButtonTogglesMenuAndOutsidePressClosesIt() {
        val activity = startAr().get()
        val menu = activity.findViewById<View>(R.id.action_menu)
        click(activity, R.id.menu_button)
        assertEquals(View.VISIBLE, menu.visibility)
        click(activity, R.id.menu_button)
        assertEquals(View.GONE, menu.visibility)

        click(activity, R.id.menu_button)
        // A press at 5000, 5000 lies outside the menu, so dispatching it through the container
        // closes the menu.
        val press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5000f, 5000f, 0)
        activity.findViewById<View>(R.id.container).dispatchTouchEvent(press)
        assertEquals(View.GONE, menu.visibility)
    }

    @Test
    fun flashButtonSwapsIconAndReachesCamera() {
        val activity = startAr().get()
        click(activity, R.id.action_menu_flash)
        // The icon shows the next action: ic_flash_off while the torch is on.
        assertEquals(R.drawable.ic_flash_off, iconOf(activity, R.id.action_menu_flash))
        assertEquals("on", System.getProperty("camera.torch"))
        click(activity, R.id.action_menu_flash)
        assertEquals(R.drawable.ic_flash_on, iconOf(activity, R.id.action_menu_flash))
        assertEquals("off", System.getProperty("camera.torch"))
    }

    @Test
    fun soundButtonMutesAndUnmutesPlayer() {
        val first = "https://example.com/sound.mp4"
        val second = "https://example.com/later.mp4"
        playable(first, second)
        val activity = startAr().get()
        VuforiaActivity.setVideo(first, "sound")

        click(activity, R.id.action_menu_sound)
        assertEquals(R.drawable.ic_sound_off, iconOf(activity, R.id.action_menu_sound))
        // Muting sets the player's volume to 0.
        assertEquals(0f, shadowOf(players[0]).leftVolume, 0f)
        VuforiaActivity.setVideo(second, "later")
        // The mute state carries over to players built later.
        assertEquals("a new player starts muted", 0f, shadowOf(players[1]).leftVolume, 0f)
        click(activity, R.id.action_menu_sound)
        assertEquals(R.drawable.ic_sound_on, iconOf(activity, R.id.action_menu_sound))
        // Unmuting sets the volume back to 1.
        assertEquals(1f, shadowOf(players[1]).rightVolume, 0f)
    }

    @Test
    fun infoButtonShowsSplashDialog() {
        val activity = startAr().get()
        click(activity, R.id.ib_info)
        // The dialog fragment is added under the tag SplashDialog.
        val dialog = activity.supportFragmentManager.findFragmentByTag("SplashDialog")
        assertTrue(dialog is SplashDialogFragment && dialog.dialog!!.isShowing)
    }

    @Test
    fun tapFocusesAndRestoresAfterTwoSeconds() {
        val activity = startAr().get()
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point, 10 ms apart, form a tap.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        activity.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // The tap switches focus to auto at once; the wait then covers the restore after two
        // seconds.
        assertEquals("auto", System.getProperty("camera.focus"))
        waitUntil { System.getProperty("camera.focus") == "restored" }
    }

    @Test
    fun pauseStopsArAndResumeStartsItAgain() {
        val controller = startAr()
        // camera.state shows that pause stops AR and resume starts it again.
        controller.pause()
        assertEquals("stopped", System.getProperty("camera.state"))
        controller.resume()
        assertEquals("started", System.getProperty("camera.state"))
    }

    @Test
    fun backStopsArAndFinishesApp() {
        val activity = startAr().get()
        // The security manager turns System.exit into a SecurityException so the test JVM
        // survives; checkPermission is left empty so every other check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertThrows(SecurityException::class.java) { activity.onBackPressed() }
        } finally {
            // The security manager is JVM-wide, so it is removed in finally.
            System.setSecurityManager(null)
        }
        // Before exiting, the back press deinitialises AR, makes the GL view INVISIBLE and
        // finishes the activity.
        assertEquals("deinit", System.getProperty("camera.state"))
        assertEquals(View.INVISIBLE, glView(activity).visibility)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recordAsksConsentStartsCaptureAndSecondPressStops() {
        val activity = startAr().get()
        // The surface size, 640 by 480, later becomes the capture width and height in the start
        // intent.
        activity.onSurfaceChanged(null, 640, 480)
        click(activity, R.id.ib_record)
        // Recording first asks for the microphone, then starts the screen-capture consent request
        // with MEDIA_PROJECTION_REQUEST_CODE.
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VuforiaActivity.MEDIA_PROJECTION_REQUEST_CODE, request.requestCode)

        // Feeding back RESULT_OK starts VideoCaptureService and passes the consent intent on
        // unchanged as EXTRA_RESULT_DATA.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent("consent"))
        val start = shadowOf(app).nextStartedService
        assertEquals(VideoCaptureService.ACTION_START, start.action)
        assertEquals("consent", start.getParcelableExtra<Intent>(VideoCaptureService.EXTRA_RESULT_DATA)!!.action)
        assertEquals(640, start.getIntExtra(VideoCaptureService.EXTRA_WIDTH, 0))
        assertEquals(480, start.getIntExtra(VideoCaptureService.EXTRA_HEIGHT, 0))
        assertEquals(R.drawable.ic_record_on, iconOf(activity, R.id.ib_record))

        // A second press sends ACTION_STOP and puts back the off icon and the lower controls.
        click(activity, R.id.ib_record)
        assertEquals(VideoCaptureService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertEquals(R.drawable.ic_record_off, iconOf(activity, R.id.ib_record))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.group_controls).visibility)
    }

    @Test
    fun refusedConsentToastsAndPutsRecordButtonBack() {
        val activity = startAr().get()
        click(activity, R.id.ib_record)
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancelled consent toasts and resets the icon without starting a service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Request to obtain MediaProjection denied.", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_record_off, iconOf(activity, R.id.ib_record))

        // A later press asks for consent again, and still no service is started.
        click(activity, R.id.ib_record)
        assertEquals(VuforiaActivity.MEDIA_PROJECTION_REQUEST_CODE,
            shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun captureStoppedBroadcastOpensResultScreen() {
        val activity = startAr().get()
        app.sendBroadcast(Intent(VideoCaptureService.ACTION_CAPTURE_STOPPED)
            .putExtra(VideoCaptureService.EXTRA_FILE_PATH, "/videos/VID_1.mp4"))
        // Idling delivers the broadcast to the activity's receiver, which opens ResultActivity
        // with the path passed on unchanged and shows the top controls.
        shadowOf(Looper.getMainLooper()).idle()
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        assertEquals("/videos/VID_1.mp4", result.getStringExtra("EXTRA_FILE_PATH"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.group_controls_top).visibility)
    }
}
