/*
 * Runs the tracking sample under Robolectric against a shadowed back camera. setUp registers that
 * camera, grants the permissions and copies the target data. Each test then builds a TrackActivity
 * and starts the session itself through startSession. The tests cover the calibration that Track
 * derives from the camera's characteristics, the YUV to RGBA conversion of Toolkit, the processing
 * thread, the status lines and map sheets, saving a recorded map, playing a file sequence and the
 * record button. Track is static and TrackConfig is one shared instance, so tearDown and setUp put
 * both back before the next test.
 */
package com.beltador

import android.Manifest
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.content.Intent
import android.os.Looper
import android.util.Range
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.beltador.tracksample.PlayMode
import com.beltador.tracksample.R
import com.beltador.tracksample.TrackActivity
import com.beltador.tracksample.TrackConfig
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * The tracking session behind the licence check: TrackActivity stops at getKey, so each test makes
 * the Track calls that initializeTrackFramework makes after it.
 */
@RunWith(RobolectricTestRunner::class)
class TrackTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Tests change its targets, play mode and map name, and setUp calls setup(PlayMode.Image)
     * again before each test.
     */
    private val config = TrackConfig.instance()

    /**
     * Registered as camera "0" in setUp; the first test changes its intrinsics in place through
     * its shadow.
     */
    private val camera = backCamera(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)

    /**
     * A back-facing camera with a single capability, a 4000 x 3000 active array, intrinsics fx
     * 3200, fy 3100, cx 2000, cy 1500 and five distortion terms; the multi-camera case reuses it
     * with another capability.
     */
    private fun backCamera(capability: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also { characteristics ->
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(capability))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, floatArrayOf(3200f, 3100f, 2000f, 1500f, 0f))
            set(CameraCharacteristics.LENS_DISTORTION, floatArrayOf(0.1f, -0.2f, 0.05f, 0.01f, 0.02f))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        }
    }

    @Before
    fun setUp() {
        // The camera is added before any activity is built, so every session finds it.
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Puts the target data into app storage and creates the map folder, which map recording
        // writes to and listTargetNames reads.
        FileAccessHelper.copyTargetData(context, config.targetAssetPath)
        FileAccessHelper.getLocalPath(context, config.targetDataPathMap).mkdirs()
        // Camera frames and Image mode are the defaults unless a test changes them.
        config.useFileSequence = false
        config.setup(PlayMode.Image)
    }

    @After
    fun tearDown() {
        // Closing Track and clearing the sequence path and callback keeps one test's session from
        // leaking into the next.
        Track.close()
        Track.setFileSequencePath("")
        Track.setProcessingCallback(null)
    }

    /**
     * Takes the activity only through create(); an intent can carry extras such as recordSequence.
     */
    private fun create(intent: Intent? = null): TrackActivity =
        Robolectric.buildActivity(TrackActivity::class.java, intent).create().get()

    // what TrackActivity.initializeTrackFramework does once the licence key is taken
    private fun startSession(activity: TrackActivity): Boolean {
        Track.setTargetDataPath(FileAccessHelper.getLocalPath(activity, config.targetDataPath).path)
        Track.setTargetNames(config.targets)
        // Only map recording asks the framework to generate a map target, named by the config and
        // stored in the map folder that setUp created.
        if (config.playMode == PlayMode.MapRecording) {
            Track.enableMapTargetGeneration(true, config.mapRecordingTargetName,
                FileAccessHelper.getLocalPath(activity, config.targetDataPathMap).path)
        }
        // True only if the framework started; a failed start leaves a toast, which the first test
        // reads.
        return Track.initialize(activity)
    }

    /**
     * Calls the private getUICallbackFunction by reflection, so that the tests can hand its
     * Runnable to Track as the processing callback.
     */
    private fun uiCallback(activity: TrackActivity): Runnable =
        TrackActivity::class.java.getDeclaredMethod("getUICallbackFunction").apply { isAccessible = true }.invoke(activity) as Runnable

    /**
     * Returns a new calibration on each call, filled by Track from the session that is open at
     * that moment.
     */
    private fun calibration() = Common.CameraCalibration().also { Track.getCameraCalibration(it) }

    /**
     * Reads a private field by reflection; a null owner reads a static field.
     */
    private fun field(owner: Any?, type: Class<*>, name: String): Any? =
        type.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * One activity serves several sessions: each block closes Track, changes one input and starts
     * again, so each result comes from that input alone.
     */
    @Test
    fun initializeChecksPermissionsAndHandsTheCameraCalibrationOn() {
        // With the camera permission denied, startSession returns false and leaves the toast
        // below.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        assertFalse(startSession(create()))
        assertEquals("Permissions (Camera/Storage) are not Granted", ShadowToast.getTextOfLatestToast())

        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val activity = create()
        assertTrue(startSession(activity))
        // The preview is 960 x 720, the same 4:3 shape as the 640 x 480 of the calibration.
        assertArrayEquals(intArrayOf(960, 720), Track.getPreviewSize())
        // the intrinsics of a 4000 wide sensor, scaled to 640 x 480; distortion as k1, k2, p1, p2, k3
        val scaled = calibration()
        assertArrayEquals(intArrayOf(640, 480), scaled.mResolution)
        // 3200 x 640 / 4000 = 512 and 3100 x 480 / 3000 = 496.
        assertArrayEquals(doubleArrayOf(512.0, 496.0), scaled.mFocalLength, 1e-3)
        // 2000 x 0.16 = 320 and 1500 x 0.16 = 240.
        assertArrayEquals(doubleArrayOf(320.0, 240.0), scaled.mPrincipalPoint, 1e-3)
        // Android gives LENS_DISTORTION as k1, k2, k3, p1, p2, so 0.05 moves from third place to
        // last.
        assertArrayEquals(doubleArrayOf(0.1, -0.2, 0.01, 0.02, 0.05), scaled.mDistortion, 1e-6)

        // no intrinsics reported: the principal point falls back to the centre
        Track.close()
        // Setting it through the shadow changes the registered camera, so the next session reads
        // five zeros.
        shadowOf(camera).set(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, FloatArray(5))
        assertTrue(startSession(activity))
        // 320, 240 is half of 640 x 480.
        assertArrayEquals(doubleArrayOf(320.0, 240.0), calibration().mPrincipalPoint, 1e-9)

        // a listed model takes its fixed values
        Track.close()
        // ShadowBuild changes the model for the rest of this test; the values below differ from
        // the scaled intrinsics, so they can only come from the model.
        ShadowBuild.setModel("SM-G977N")
        assertTrue(startSession(activity))
        assertArrayEquals(doubleArrayOf(501.354, 501.420), calibration().mFocalLength, 1e-9)
        assertArrayEquals(doubleArrayOf(309.161, 246.531), calibration().mPrincipalPoint, 1e-9)

        // opened, but no session configured (the camera shadow configures none with the null
        // handler that TrackCamera passes): close still releases the camera
        Track.startProcessing()
        // Idling the main looper lets the camera open; runCatching keeps an exception raised while
        // idling from failing the test, because only the close below is checked.
        runCatching { shadowOf(Looper.getMainLooper()).idle() }
        // Reads Track's static trackCamera and then its cameraDevice, both private.
        val device = field(field(null, Track::class.java, "trackCamera"), TrackCamera::class.java, "cameraDevice") as CameraDevice
        Track.close()
        // A closed CameraDevice throws IllegalStateException on createCaptureRequest, which shows
        // that close released it.
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }

        // a logical multi-camera streams from its first two of three physical cameras
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("1",
            backCamera(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA).also {
                // The physical ids come as null-terminated strings in one byte array: "2", "3" and
                // "4".
                shadowOf(it).set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, "2\u00003\u00004\u0000".toByteArray())
            })
        // Built directly with the multi RGBA frame type, with no session needed.
        val multi = TrackCamera(activity, TrackCamera.FrameType.MULTI_RGBA)
        // Only the first two ids are compared, so the array may hold more.
        assertEquals(listOf("2", "3"), (field(multi, TrackCamera::class.java, "physicalCameraID") as Array<*>).take(2))

        // without any target data the framework does not start
        Track.close()
        // A target name with no data in the target folder.
        config.targets = arrayOf("NO_DATA")
        assertFalse(startSession(activity))
        assertEquals("ERROR: could not initialize framework", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun yuvToRgbConvertsNv21AndYv12() {
        Class.forName(Track::class.java.name) // Track loads both libraries, as the app's camera does
        // Y 128 with neutral chroma gives 130, as studio-range 1.164 x (128 - 16) does, and Y 81,
        // U 90, V 240 gives pure red.
        val red = listOf(255, 0, 0, 255)
        val grey = listOf(130, 130, 130, 255)
        // a 4 x 4 frame, grey but for its top right 2 x 2 block in red
        val luma = ByteArray(16) { if (it % 4 >= 2 && it / 4 < 2) 81 else 128.toByte() }
        // Chroma is subsampled 2 x 2, so each chroma plane of a 4 x 4 frame holds four samples;
        // index 1 is the top right block and the rest are neutral 128.
        fun chroma(value: Int) = ByteArray(4) { (if (it == 1) value else 128).toByte() }
        // NV21 interleaves the chroma as V then U, one pair for each 2 x 2 block.
        val nv21 = luma + chroma(240).zip(chroma(90)).flatMap { listOf(it.first, it.second) }
        // YV12 keeps whole planes, with V before U.
        val yv12 = luma + chroma(240) + chroma(90)
        for ((format, frame) in mapOf(Toolkit.YuvFormat.NV21 to nv21, Toolkit.YuvFormat.YV12 to yv12)) {
            // Four bytes per pixel for 16 pixels.
            val rgba = ByteArray(64)
            Toolkit.yuvToRgb(frame, rgba, 4, 4, format)
            for (pixel in 0 until 16) {
                val expected = if (luma[pixel] == 81.toByte()) red else grey
                // The "and 255" turns signed bytes into 0 to 255, so full red reads as 255 and not
                // -1.
                assertEquals("$format pixel $pixel", expected, rgba.slice(4 * pixel until 4 * pixel + 4).map { it.toInt() and 255 })
            }
        }
    }

    @Test
    fun aNewFrameWakesTheProcessingThreadUntilClose() {
        assertTrue(startSession(create()))
        // Released once for each callback, so the test can wait on the worker's progress.
        val frames = Semaphore(0)
        var worker: Thread? = null
        // Records the thread that runs the callback, so that threads can be compared across
        // restarts.
        Track.setProcessingCallback { worker = Thread.currentThread(); frames.release() }
        // a frame signalled before the thread waits is not processed, so signal until one is
        fun awaitFrame(): Thread {
            // Drops permits left by earlier frames, so that only a frame processed from now on
            // counts.
            frames.drainPermits()
            val end = System.currentTimeMillis() + 10_000
            // Signals again every 20 ms for up to 10 s, after which the assertion fails the test.
            while (!frames.tryAcquire(20, TimeUnit.MILLISECONDS)) {
                assertTrue(System.currentTimeMillis() < end)
                Track.setNewFrameIsAvailable()
            }
            // Set before the release, so it is not null here.
            return worker!!
        }
        val first = awaitFrame()
        // started again while running: still that one thread
        Track.startProcessing()
        assertSame(first, awaitFrame())
        // stopped, it has ended; started again, a new thread processes
        Track.stopProcessing()
        // stopProcessing has already ended the thread when it returns, because isAlive is read
        // with no wait.
        assertFalse(first.isAlive)
        Track.startProcessing()
        val second = awaitFrame()

        // close waits for the frame in progress before the framework stops
        Track.setProcessingCallback { Thread.sleep(200) }
        // Kept before close, which sets Track.trackthread to null.
        val thread = Track.trackthread
        Track.close()
        assertFalse(second.isAlive)
        assertFalse(thread.isRun)
        assertNull(Track.trackthread)
    }

    @Test
    fun statusLinesShowWhichTargetsAreTracked() {
        // One target with data and one without, so one line reads TRACKED and the other SEARCHING.
        config.targets = arrayOf("TRACK_IMAGE_000", "NO_DATA")
        var activity = create()
        assertTrue(startSession(activity))
        Track.setProcessingCallback(uiCallback(activity))
        assertTrue(Track.processWithCallback())
        // Idles the main looper so that any work the callback posted to it has run before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idle()
        val lines = activity.requireViewById<LinearLayout>(R.id.targetContainer)
        // One line for each configured target.
        assertEquals(2, lines.childCount)
        // Each line is tagged with its target name.
        val tracked = lines.findViewWithTag<TextView>("TRACK_IMAGE_000")
        assertEquals("TRACK_IMAGE_000 - TRACKED", tracked.text.trim())
        assertEquals(activity.getColor(R.color.colorGreenText), tracked.currentTextColor)
        val searching = lines.findViewWithTag<TextView>("NO_DATA")
        assertEquals("NO_DATA      - SEARCHING", searching.text.trim())
        assertEquals(activity.getColor(R.color.colorRedText), searching.currentTextColor)

        // map recording: the start sheet names the target, the stop sheet follows once tracked
        Track.close()
        // The mode is set before the activity is built, so the new activity shows the map
        // recorder.
        config.setup(PlayMode.MapRecording)
        config.mapRecordingTargetName = "MAP_TEST"
        activity = create()
        assertTrue(startSession(activity))
        Track.setProcessingCallback(uiCallback(activity))
        val start = activity.requireViewById<View>(R.id.bottomSheetStartMapRecording)
        val stop = activity.requireViewById<View>(R.id.bottomSheetStopMapRecording)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.mapRecorderLayout).visibility)
        // The start sheet names the target that recording starts from, not the map's name
        // MAP_TEST.
        assertEquals("TRACK_IMAGE_000", activity.requireViewById<TextView>(R.id.textViewMapRecordingInitializationTarget).text)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(start.visibility, stop.visibility))
        // A single processed frame is enough for the sheets to swap.
        assertTrue(Track.processWithCallback())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(start.visibility, stop.visibility))
    }

    @Test
    fun stoppingMapRecordingSavesTheMapForMapTracking() {
        config.setup(PlayMode.MapRecording)
        config.mapRecordingTargetName = "MAP_HALL"
        val activity = create()
        assertTrue(startSession(activity))
        val stop = activity.requireViewById<Button>(R.id.buttonStopMapRecording)
        // nothing to save before a frame is processed: the screen stays
        stop.performClick()
        assertFalse(activity.isFinishing)

        // One processed frame gives the recorder something to save, so the same click now saves
        // and finishes.
        assertTrue(Track.process())
        stop.performClick()
        assertTrue(activity.isFinishing)
        // The saved map appears under its name in the map folder that setUp created.
        assertTrue(FileAccessHelper.listTargetNames(activity, config.targetDataPathMap).contains("MAP_HALL"))
    }

    @Test
    fun anImageSequenceIsProcessedUntilItEnds() {
        val folder = File(context.cacheDir, "sequence").apply { mkdirs() }
        // Three files of 16 bytes each.
        for (i in 1..3) File(folder, "frame_$i.rgba").writeBytes(ByteArray(16))
        // Set before the session starts, so that frames come from the folder.
        Track.setFileSequencePath(folder.path)
        assertTrue(startSession(create()))
        var callbacks = 0
        Track.setProcessingCallback { callbacks++ }
        // One true for each file, then false once the sequence has ended; the callback ran only
        // for the three frames.
        assertEquals(listOf(true, true, true, false), List(4) { Track.processWithCallback() })
        assertEquals(3, callbacks)
    }

    @Test
    fun recordButtonTogglesSequenceRecording() {
        // The recordSequence extra set to "record" makes the record button visible.
        val activity = create(Intent(context, TrackActivity::class.java).putExtra("recordSequence", "record"))
        val button = activity.requireViewById<Button>(R.id.buttonFileSequenceRecording)
        assertEquals(View.VISIBLE, button.visibility)
        // Each click flips both the button's text and colour and Track's recording state.
        button.performClick()
        assertEquals("STOP RECORDING", button.text)
        assertEquals(Color.RED, (button.background as ColorDrawable).color)
        assertTrue(Track.isRecording())
        button.performClick()
        assertEquals("RECORD", button.text)
        assertEquals(Color.WHITE, (button.background as ColorDrawable).color)
        assertFalse(Track.isRecording())
    }
}
