/*
 * Runs VideoCaptureService through a start and a stop command under Robolectric. It checks that
 * the service goes foreground with a small-icon notification, broadcasts ACTION_CAPTURE_STOPPED
 * with the path of an mp4 in the external files folder, and stops itself. Before the start, the
 * camera and camcorder profile data are registered with the shadows. A compat-change delegate
 * keeps one target-SDK-gated change off on lower targets, and consent() supplies a screen-capture
 * token that the platform can turn into a projection.
 */
package com.vuforia.engine.native_sample

import android.compat.Compatibility
import android.content.Intent
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class VideoCaptureServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Robolectric turns on every compat change whatever the target SDK; the one that makes a
     * projection callback mandatory only applies from target SDK 34, as on a device.
     */
    @Before
    fun gateChangesByTargetSdk() {
        Compatibility.setBehaviorChangeDelegate(object : Compatibility.BehaviorChangeDelegate {
            // For example, with target SDK 33 this returns false for that change id and true for
            // every other id.
            override fun isChangeEnabled(changeId: Long) =
                changeId != 269849258L || app.applicationInfo.targetSdkVersion >= 34
        })
    }

    /**
     * The delegate is process-wide, so it is removed after each test.
     */
    @After
    fun clearDelegate() = Compatibility.clearBehaviorChangeDelegate()

    /** Screen-capture consent as the system hands it over: it carries a projection token. */
    private fun consent(): Intent {
        // lateinit because the proxy and the binder refer to each other: the proxy hands out the
        // binder, and the binder hands back the proxy.
        lateinit var binder: Binder
        // Each IMediaProjection call is answered by its return type, so the platform's checks on
        // the projection pass without a system service: true for boolean, 0 for int, the binder
        // for IBinder, and null for anything else.
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader,
            arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                IBinder::class.java -> binder
                else -> null
            }
        } as IMediaProjection
        binder = object : Binder() {
            // Returning the proxy from queryLocalInterface lets the standard asInterface
            // conversion use it directly as a local object.
            override fun queryLocalInterface(descriptor: String): IInterface = projection
        }
        return Intent().putExtras(Bundle().apply {
            // The platform reads the projection token from this extra.
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
        })
    }

    @Test
    fun startRecordsIntoExternalFilesAndStopBroadcastsPath() {
        // Registers a back-facing camera 0 and a QUALITY_HIGH profile for it, so lookups of that
        // camera and profile return data.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
            ShadowCamcorderProfile.createProfile(30, 1, 2, 2, 30, 8_000_000, 1280, 720, 2, 128_000, 44_100, 1))
        val start = Intent(app, VideoCaptureService::class.java).setAction(VideoCaptureService.ACTION_START)
            .putExtra(VideoCaptureService.EXTRA_RESULT_DATA, consent())
            .putExtra(VideoCaptureService.EXTRA_WIDTH, 640)
            .putExtra(VideoCaptureService.EXTRA_HEIGHT, 480)
        // Start uses startId 1 and the stop uses 2, numbering successive commands as the system
        // does.
        val controller = Robolectric.buildService(VideoCaptureService::class.java, start).create().startCommand(0, 1)
        assertTrue("foreground notification has a small icon",
            shadowOf(controller.get()).lastForegroundNotification.smallIcon != null)

        controller.withIntent(Intent(app, VideoCaptureService::class.java).setAction(VideoCaptureService.ACTION_STOP))
            .startCommand(0, 2)
        // single fails if the stop produced no such broadcast, or more than one.
        val stopped = shadowOf(app).broadcastIntents.single { it.action == VideoCaptureService.ACTION_CAPTURE_STOPPED }
        val file = File(stopped.getStringExtra(VideoCaptureService.EXTRA_FILE_PATH)!!)
        assertEquals(app.getExternalFilesDir(null), file.parentFile)
        // Expected shape: VID_, a four-digit group, five two-digit groups, three digits, then
        // .mp4.
        assertTrue(file.name, file.name.matches(Regex("VID_\\d{4}(_\\d\\d){5}_\\d{3}\\.mp4")))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
