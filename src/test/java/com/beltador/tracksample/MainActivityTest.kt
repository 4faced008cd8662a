/*
 * Robolectric tests drive MainActivity's menu, its dialogs and its permission flow, and check what
 * each choice writes into the shared TrackConfig. Every test launches through launch, which waits
 * until no other thread is running MainActivity code, so the copied target data is in place before
 * any check. Clicks, dialog presses and list ticks all idle the main looper afterwards, so posted
 * work has run before the assertions that follow. Dialogs and toasts are read back from
 * ShadowAlertDialog and ShadowToast, and a started TrackActivity is read from the shadow's queue
 * of started intents. Tests that need tracking to start grant the permissions before launching.
 */
package com.beltador.tracksample

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import com.beltador.FileAccessHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A single shared instance, so a value set by one test stays set for the next unless setUp
     * resets it.
     */
    private val config = TrackConfig.instance()
    /**
     * The order matters, because the first test compares the requested permissions array with this
     * one element by element.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)

    @Before
    fun setUp() {
        // Resets every field that the tests change, including the CAD limit raised to 4, so the
        // tests pass in any order.
        config.useFileSequence = false
        config.targetCAD = null
        config.targetMap = null
        config.maxNumberOfCADTargets = 3
    }

    private fun launch(): ActivityController<MainActivity> {
        // setup() runs the activity through create, start and resume; the copy threads it starts
        // may still be running afterwards.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { !copying() }
        return controller
    }

    // the target data threads that MainActivity.onStart starts, of this test or an earlier one
    private fun copying() = Thread.getAllStackTraces().any { (thread, frames) ->
        thread != Thread.currentThread() && frames.any { it.className.startsWith(MainActivity::class.java.name) }
    }

    /**
     * Polls every 10 ms for at most 10 s and fails with "timed out" past that, idling the main
     * looper each round so results posted back from background threads can run; the last idle runs
     * anything posted after the condition turned true.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun granted(): ActivityController<MainActivity> {
        // With the permissions already granted, a tracking button starts TrackActivity at once
        // instead of waiting for a permission result.
        shadowOf(context).grantPermissions(*permissions)
        return launch()
    }

    /**
     * Returns the most recently shown dialog, which can be an older one such as the startup
     * warning if the last click opened none.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun click(activity: MainActivity, id: Int) {
        activity.requireViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Items are clicked in the given order and the looper is idled after each, so a toast for a
     * refused item appears before the next tick.
     */
    private fun tick(dialog: AlertDialog, vararg indices: Int) = indices.forEach {
        shadowOf(dialog).clickOnItem(it)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reading nextStartedActivity removes the intent from the queue, so each check sees only
     * activities started since the previous check.
     */
    private fun startedTrackActivity(activity: MainActivity): Boolean =
        shadowOf(activity).nextStartedActivity?.component?.className == TrackActivity::class.java.name

    /**
     * A one-line file named "<name>.track" is enough for listTargetNames to report the name as a
     * map target.
     */
    private fun makeMaps(vararg names: String) = names.forEach {
        File(FileAccessHelper.getLocalPath(context, config.targetDataPathMap), "$it.track").writeText("MAP 0 0 0 1 1 1\n")
    }

    @Test
    fun menuShowsItsButtonsAndTheUnsupportedDeviceWarning() {
        val controller = launch()
        val buttons = (controller.get().requireViewById<LinearLayout>(R.id.linearLayout))
        // Eight buttons, each with a non-empty label.
        assertEquals(8, buttons.childCount)
        for (i in 0 until 8) assertTrue((buttons.getChildAt(i) as Button).text.isNotEmpty())

        // The warning shows on this unlisted model; its box, ticked, is remembered
        val warning = dialog()
        assertEquals("Warning", shadowOf(warning).title)
        val layout = shadowOf(warning).view as LinearLayout
        (layout.getChildAt(0) as CheckBox).isChecked = true
        press(warning, DialogInterface.BUTTON_POSITIVE)
        // After destroying the activity and clearing the shadow dialogs, a fresh launch must show
        // no dialog, because the ticked box was saved.
        controller.pause().stop().destroy()
        ShadowAlertDialog.reset()
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // QUIT closes the menu
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit()
        val again = launch().get()
        press(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(again.isFinishing)
    }

    @Test
    fun targetDataIsCopiedAndAFailureShowsTheErrorToasts() {
        launch()
        val standard = FileAccessHelper.getLocalPath(context, config.targetDataPathStandard)
        assertTrue(File(standard, "TRACK_IMAGE_000.track").readText().startsWith("IMAGE"))
        assertArrayEquals(arrayOf("TRACK_SHAPE_Box", "TRACK_SHAPE_Cylinder", "TRACK_SHAPE_Plane"),
            FileAccessHelper.listTargetNames(context, config.targetDataPathShape).sortedArray())
        // Four CAD targets, which the last part of the CAD dialog test relies on.
        assertEquals(4, FileAccessHelper.listTargetNames(context, config.targetDataPathCAD).size)
        // The map folder exists even though no map has been recorded yet.
        assertTrue(FileAccessHelper.getLocalPath(context, config.targetDataPathMap).isDirectory)

        // A plain file where the target folder belongs makes the copy fail
        val root = FileAccessHelper.getLocalPath(context, config.targetAssetPath)
        root.deleteRecursively()
        root.writeText("")
        // This launch does not wait for the copy threads; waitFor below polls until both error
        // toasts have been shown.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { ShadowToast.shownToastCount() >= 2 }
        assertTrue(ShadowToast.showedToast("TRACK : ERROR could not prepare target data files"))
        assertTrue(ShadowToast.showedToast("TRACK : ERROR Could not prepare target data"))

        // A read error partway through a file fails the copy and leaves no part of that file
        val assets = mock(AssetManager::class.java)
        `when`(assets.list("broken")).thenReturn(arrayOf("part.track"))
        `when`(assets.list("broken/part.track")).thenReturn(arrayOf())
        `when`(assets.open("broken/part.track")).thenReturn(object : InputStream() {
            // Yields ten 'A' bytes and then throws, so the failure comes partway through the file.
            var left = 10
            override fun read() = if (left-- > 0) 'A'.code else throw IOException("read error")
        })
        // Only getAssets is overridden; everything else goes to the real application context.
        val broken = object : ContextWrapper(context) { override fun getAssets() = assets }
        // The destination folder exists beforehand, so the failure comes from the read and not
        // from a missing directory.
        FileAccessHelper.getLocalPath(context, "broken").mkdirs()
        assertThrows(IOException::class.java) { FileAccessHelper.copyTargetData(broken, "broken") }
        assertFalse(File(FileAccessHelper.getLocalPath(context, "broken"), "part.track").exists())
    }

    @Test
    fun permissionsAreRequestedAndAGrantStartsTheChosenMode() {
        val activity = launch().get()
        // Launching alone requests all three permissions.
        assertArrayEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)

        click(activity, R.id.buttonStartQRCodeTracking)
        // The button asks again, and the request code read here is used to answer that request.
        val request = shadowOf(activity).lastRequestedPermission
        assertFalse(startedTrackActivity(activity))

        // Refused: a toast, nothing starts
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals("All permissions need to be granted for using BELTADOR TRACK Framework", ShadowToast.getTextOfLatestToast())
        assertFalse(startedTrackActivity(activity))

        // Granted: the mode chosen before the request starts
        shadowOf(activity.application).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        // The mode picked by the button before the request is the one that starts once permission
        // is granted.
        assertEquals(PlayMode.QR, config.playMode)
        assertTrue(startedTrackActivity(activity))
    }

    @Test
    fun trackingButtonsSetTheModeTargetsAndPathAndStartTracking() {
        val activity = granted().get()
        val cases = mapOf(
            R.id.buttonStartImageTracking to PlayMode.Image,
            R.id.buttonStartQRCodeTracking to PlayMode.QR,
            R.id.buttonStartHybrid to PlayMode.Hybrid,
            R.id.buttonStartShapeTargetTracking to PlayMode.Shape
        )
        for ((button, mode) in cases) {
            // The loading screen is hidden before each click, so the check below shows that this
            // click made it visible.
            activity.requireViewById<View>(R.id.loadingScreen).visibility = View.GONE
            click(activity, button)
            assertEquals(mode, config.playMode)
            // Shape tracking reads the shape folder; the other three modes all use the standard
            // one.
            val path = if (mode == PlayMode.Shape) config.targetDataPathShape else config.targetDataPathStandard
            assertEquals(path, config.targetDataPath)
            // every chosen target has its data file
            val files = FileAccessHelper.listTargetNames(activity, path)
            // At least one target is chosen, and every chosen name has a file in that folder.
            assertTrue(config.targets!!.isNotEmpty() && files.toList().containsAll(config.targets!!.toList()))
            assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.loadingScreen).visibility)
            assertTrue(startedTrackActivity(activity))
        }
    }

    @Test
    fun cadDialogAllowsThreeTargetsAndNeedsOne() {
        val activity = granted().get()
        click(activity, R.id.buttonStartCADTargetTracking)
        // The same helper lists the names in the order the dialog shows them.
        val names = FileAccessHelper.listTargetNames(activity, config.targetDataPathCAD)
        var dialog = dialog()
        assertEquals(names.size, dialog.listView.adapter.count)

        // Confirming with nothing ticked is refused.
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals("At least one target should be selected", ShadowToast.getTextOfLatestToast())
        assertFalse(startedTrackActivity(activity))

        click(activity, R.id.buttonStartCADTargetTracking)
        dialog = dialog()
        // With the limit at 3, the fourth tick is refused and item 3 stays unchecked.
        tick(dialog, 0, 1, 2, 3)
        assertEquals("You can not select more than 3 CAD targets.", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.listView.isItemChecked(3))
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(PlayMode.CAD, config.playMode)
        // The chosen targets are the first three names, in list order.
        assertArrayEquals(names.copyOfRange(0, 3), config.targets)
        assertTrue(startedTrackActivity(activity))

        // the CAD limit holds, not the map one
        config.maxNumberOfCADTargets = 4
        click(activity, R.id.buttonStartCADTargetTracking)
        dialog = dialog()
        tick(dialog, 0, 1, 2, 3)
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        // With the limit at 4, all four CAD targets are accepted.
        assertArrayEquals(names, config.targets)
    }

    @Test
    fun mapRecordingNameIsCheckedBeforeRecordingStarts() {
        val activity = granted().get()
        // An existing map named EXISTING makes that name clash.
        makeMaps("EXISTING")
        val refused = mapOf(
            "" to "Target name can not be empty",
            "my map" to "Target name can only consist of 'a-z' 'A-Z' '0-9' '_'",
            "EXISTING" to "Target name already exists"
        )
        for ((name, toast) in refused) {
            click(activity, R.id.buttonStartMapRecording)
            val input = shadowOf(dialog()).view as EditText
            // The suggested default is "MAP_", eight digits, "_", then six digits.
            assertTrue(input.text.matches(Regex("MAP_\\d{8}_\\d{6}")))
            input.setText(name)
            press(dialog(), DialogInterface.BUTTON_POSITIVE)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertFalse(startedTrackActivity(activity))
        }
        click(activity, R.id.buttonStartMapRecording)
        (shadowOf(dialog()).view as EditText).setText("Hall_2")
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(PlayMode.MapRecording, config.playMode)
        assertEquals("Hall_2", config.mapRecordingTargetName)
        assertTrue(startedTrackActivity(activity))
    }

    @Test
    fun mapTargetTrackingNeedsARecordedMapAndAllowsThree() {
        val activity = granted().get()
        // Empties the map folder, so no map target exists.
        FileAccessHelper.getLocalPath(activity, config.targetDataPathMap).listFiles()!!.forEach { it.delete() }
        click(activity, R.id.buttonStartMapTargetTracking)
        assertEquals("No MAP targets recorded yet.", ShadowToast.getTextOfLatestToast())
        // The latest dialog may still be the startup warning; it only must not be the target
        // selection dialog.
        assertNotEquals("Select Targets", shadowOf(dialog()).title)

        makeMaps("A", "B", "C", "D")
        val names = FileAccessHelper.listTargetNames(activity, config.targetDataPathMap)
        click(activity, R.id.buttonStartMapTargetTracking)
        val dialog = dialog()
        // Ticking from the end accepts items 3, 2 and 1 and refuses item 0, so the targets are
        // names 1 to 3 in list order, not in tick order.
        tick(dialog, 3, 2, 1, 0)
        assertEquals("You can not select more than 3 map targets.", ShadowToast.getTextOfLatestToast())
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(PlayMode.MapReplay, config.playMode)
        assertEquals(config.targetDataPathMap, config.targetDataPath)
        assertArrayEquals(names.copyOfRange(1, 4), config.targets)
        assertTrue(startedTrackActivity(activity))
    }

    @Test
    fun instructionsShowTheTextAndOpenTheDocumentation() {
        val activity = launch().get()
        click(activity, R.id.buttonInstructions)
        val dialog = dialog()
        assertEquals("Instructions", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("version 1.6.0"))
        // The negative button opens the documentation link through an ACTION_VIEW intent.
        press(dialog, DialogInterface.BUTTON_NEGATIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertNotNull(intent)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.linkTrackDocumentation), intent.dataString)
    }

    @Test
    fun backTwiceWithinTwoSecondsLeavesTheMenu() {
        val activity = launch().get()
        activity.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        // Moving the clock on by 2001 ms ends the two-second window, so the next BACK counts as a
        // first press again and the one after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
