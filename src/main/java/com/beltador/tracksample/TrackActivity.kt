/*
 * Hosts the tracking screen: it configures the Track framework from TrackConfig, starts and stops
 * processing with the activity lifecycle, and shows each target's tracking state as text. onStart
 * initializes the framework, onResume starts processing, onPause stops it, and onStop closes it.
 * initializeTrackFramework installs a callback from getUICallbackFunction that Track runs for each
 * processed frame; the callback fills a reused results array and posts text updates to the UI
 * thread. When the config uses a file sequence, a background thread drives frames through
 * processWithCallback until the sequence ends or onPause stops it.
 */
package com.beltador.tracksample

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import com.beltador.Common
import com.beltador.FileAccessHelper
import com.beltador.Track
import com.beltador.tracksample.databinding.ActivityTrackBinding

class TrackActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTrackBinding

    /**
     * Its playMode chooses the screen orientation, map recording setup and which target names are
     * shown, and it is read again on every onStart.
     */
    private var trackConfig = TrackConfig.instance()

    private val TAG = "TRACK_APP"

    // The file sequence loop runs while it is this thread; onPause clears it to stop the loop.
    @Volatile private var fileSequenceThread: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTrackBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.buttonStopMapRecording.setOnClickListener {
            // Only a successful save hides the recorder layout and closes the screen; on false the
            // user stays here and can retry.
            if (Track.saveMapTarget()) {
                binding.mapRecorderLayout.visibility = View.GONE
                finish()
            }
        }

        // Hidden unless the launching intent carries the extra "recordSequence" with the value
        // "record".
        binding.buttonFileSequenceRecording.visibility = View.GONE

        intent.extras?.let {
            val recordSequenceParam = it.getString("recordSequence")

            if (recordSequenceParam == "record") {
                binding.buttonFileSequenceRecording.visibility = View.VISIBLE
                binding.buttonFileSequenceRecording.setOnClickListener {
                    // The button's color and text are changed before the Track call, so they show
                    // the state the toggle is moving into.
                    if (Track.isRecording()) {
                        binding.buttonFileSequenceRecording.setBackgroundColor(Color.WHITE)
                        binding.buttonFileSequenceRecording.text = "RECORD"
                        Track.stopRecording()
                    } else {
                        binding.buttonFileSequenceRecording.setBackgroundColor(Color.RED)
                        binding.buttonFileSequenceRecording.text = "STOP RECORDING"
                        Track.startRecording("/sdcard/Download/BELTADOR/recordings/", false)
                    }
                }
            }

            // Runs whenever the intent has any extras, whatever the value of "recordSequence".
            TrackConfig.instance()
                .setup(PlayMode.Image)
        }
    }

    override fun onStart() {
        super.onStart()

        // Orientation is requested before the framework is initialized, on every start.
        if (trackConfig.playMode == PlayMode.CAD) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The returned success flag is ignored here; a failure is reported only by the toast
        // inside the method.
        initializeTrackFramework(this)
    }

    override fun onResume()
    {
        super.onResume()
        binding.trackView.onResume()

        // On Resume starts processing
        Track.startProcessing()

        // The sequence thread starts after processing, so its first processWithCallback runs with
        // processing already started.
        if (trackConfig.useFileSequence) {
            startFileSequenceThread()
        }
    }

    override fun onPause()
    {
        super.onPause()
        binding.trackView.onPause()

        // On Pause stops processing
        Track.stopProcessing()
        // Clearing the field first makes the loop's identity check fail; join then waits for the
        // current frame to finish, and the thread returns without closing Track or finishing the
        // activity.
        fileSequenceThread?.let { fileSequenceThread = null; it.join() }
    }

    override fun onStop() {
        super.onStop()

        // Close and free track framework context
        Track.close()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // The flags are set again each time the window regains focus, because the system bars can
        // reappear after focus is lost.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Paths, target names, map generation and the file sequence path are all set before
     * Track.initialize. The method returns false at the first failing step, the license or
     * initialization, after showing a toast, and in that case no callback is installed.
     */
    private fun initializeTrackFramework(context: Context): Boolean
    {
        // Encoded license key parts, decoded by getKey
        if (!Track.setLicenseKey(getKey(arrayOf("<KEY_PART_01>","<KEY_PART_02>","<KEY_PART_03>","<KEY_PART_04>",
            "<KEY_PART_05>","<KEY_PART_06>","<KEY_PART_07>","<KEY_PART_08>","<KEY_PART_09>","<KEY_PART_10>",
            "<KEY_PART_11>","<KEY_PART_12>","<KEY_PART_13>","<KEY_PART_14>",
            "<KEY_PART_15>","<KEY_PART_16>")))) {
            Toast.makeText(context, "TRACK : ERROR No internet connection or license key is invalid", Toast.LENGTH_LONG).show()

            return false
        }

        // The configured target data path is resolved to a local file through FileAccessHelper
        // before its path string is passed to Track.
        val dbPath =
            FileAccessHelper.getLocalPath(this, trackConfig.targetDataPath)
        Track.setTargetDataPath(dbPath.path)
        Track.setTargetNames(trackConfig.targets)

        when(trackConfig.playMode)
        {
            PlayMode.MapRecording -> {
                binding.trackView.isMapRecordMode = true
                // Map recording flags the view and enables target generation under the configured
                // map name, writing to its own local path.
                Track.enableMapTargetGeneration(true, trackConfig.mapRecordingTargetName, FileAccessHelper.getLocalPath(this,
                    trackConfig.targetDataPathMap).path)
            }
            else -> {
            }
        }

        if (trackConfig.useFileSequence) {
            Track.setFileSequencePath(trackConfig.fileSequencePath)
        }

        var result = Track.initialize(context)
        if (!result) {
            Toast.makeText(context, "TRACK : ERROR could not initialize framework. ${Track.getFrameworkVersion()}", Toast.LENGTH_LONG).show()
            return false
        }

        // Get the callback function which records tracking results to be displayed on the screen
        // and set it Track SDK
        val uiCallback = getUICallbackFunction()
        if (uiCallback != null) {
            Track.setProcessingCallback(uiCallback)
        }

        if (trackConfig.playMode == PlayMode.MapRecording) {
            // The view gets the same target names that the UI callback reports on: only the map
            // target while recording a map, otherwise the configured list.
            binding.trackView.setTargetNames(arrayOf(trackConfig.mapRecordingTargetName))
        } else {
            binding.trackView.setTargetNames(trackConfig.targets)
        }

        return result
    }

    private fun startFileSequenceThread() {
        if (!trackConfig.useFileSequence) {
            // Only logs; initialization and the thread still go ahead.
            Log.e(TAG, "Calling startFileSequenceThread without filesequence enabled ")
        }

        initializeTrackFramework(this)

        // The thread is stored in fileSequenceThread before start(), so the loop's identity check
        // already holds on the first iteration.
        Thread(Runnable {
            var running: Boolean = true
            while (running && fileSequenceThread == Thread.currentThread()) {
                try {
                    // The loop ends when processWithCallback returns false or throws, or when
                    // onPause stops it. The 16 ms sleep caps it at about 62 frames per second.
                    running = Track.processWithCallback()
                    SystemClock.sleep(16L)
                }
                catch (ex: Exception) {
                    ex.message?.let { Log.e(TAG, it) }
                    // An exception ends the loop and then takes the same finishing path as a
                    // normal end of the sequence.
                    running = false
                }
            }
            // Stopped by onPause: onResume starts the sequence again
            if (fileSequenceThread != Thread.currentThread()) return@Runnable
            Log.i(TAG, "File sequence finished")

            // Only a natural end reaches this: Track is closed on this thread, then the UI thread
            // shows a toast and closes every activity in the task.
            Track.close()

            runOnUiThread {
                Toast.makeText(applicationContext, "File sequence finished", Toast.LENGTH_LONG).show()
                finishAffinity()
            }
        }).also { fileSequenceThread = it }.start()
    }


    /**
     * Builds a results array and a text row for each target, then returns a Runnable that Track
     * runs per processed frame; returns null when the target list is null.
     */
    private fun getUICallbackFunction(): Runnable? {
        var targets: Array<String>?
        if (trackConfig.playMode == PlayMode.MapRecording) {
            targets = arrayOf(trackConfig.mapRecordingTargetName)

            // The first entry of targetMapRecording is shown as the target to start from; the stop
            // sheet stays hidden until something is tracked.
            binding.textViewMapRecordingInitializationTarget.text = trackConfig.targetMapRecording[0]
            binding.bottomSheetStartMapRecording.visibility = View.VISIBLE
            binding.bottomSheetStopMapRecording.visibility = View.INVISIBLE
            binding.mapRecorderLayout.visibility = View.VISIBLE

        } else {
            binding.mapRecorderLayout.visibility = View.GONE
            targets = trackConfig.targets
        }
        if (targets != null) {
            // The tracking results array is created once and reused for every processed frame
            val trackerResults = targets.map {
                Common.TrackerResult(it)
            }.toTypedArray()

            // Initialize UI for targets if not already done
            targets.map {
                var textViewTarget = getTargetUI(it)
                if (textViewTarget == null) {
                    textViewTarget = TextView(applicationContext)
                    textViewTarget.tag = it
                    textViewTarget.typeface = ResourcesCompat.getFont(this, R.font.roboto_mono)
                    textViewTarget.setTypeface(textViewTarget.typeface, Typeface.NORMAL)
                    textViewTarget.textSize = 15.0f
                    binding.targetContainer.addView(textViewTarget)
                }
            }

            // Our callback function must be a Runnable
            return Runnable {
                // Fills trackerResults in place on Track's calling thread; the UI update is only
                // posted, so requestRender below runs without waiting for it.
                Track.getTrackingResult(trackerResults)

                runOnUiThread {

                    trackerResults.forEach {

                        val textViewTarget = getTargetUI(it.mTargetName)

                        if (textViewTarget != null) {
                            // Example: target "box" gives "box" padded to 12 characters, then " -
                            // SEARCHING "; every status other than TRACKED is shown as SEARCHING.
                            textViewTarget.text = String.format(
                                "%s - %s ", it.mTargetName.padEnd(12),
                                if (it.mStatus == Common.TrackingState.TRACKED) "TRACKED" else "SEARCHING"
                            )
                            textViewTarget.setTextColor(
                                ResourcesCompat.getColor(
                                    resources,
                                    if (it.mStatus == Common.TrackingState.TRACKED) R.color.colorGreenText else R.color.colorRedText,
                                    null
                                )
                            )

                            if (trackConfig.playMode == PlayMode.MapRecording) {
                                // Switch the layout as soon we start tracking
                                if (it.mStatus == Common.TrackingState.TRACKED) {
                                    binding.bottomSheetStartMapRecording.visibility = View.INVISIBLE
                                    binding.bottomSheetStopMapRecording.visibility = View.VISIBLE

                                    // Keep the current orientation while the map is being recorded
                                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                                }
                            }
                        }

                    }
                }

                binding.trackView.requestRender()
            }
        }
        else
        {
            Log.e(TAG, "Could not create UI callback - no targets")
        }

        return null
    }

    /**
     * Linear scan of the container's children; the first child whose tag equals the name is
     * returned as a TextView.
     */
    private fun getTargetUI(tag: String) : TextView?
    {
        binding.targetContainer.children.forEach {
            if (it.tag != null && it.tag == tag) {
                return it as TextView?
            }
        }
        return null;
    }


    /**
     * Each pass Base64-decodes one entry from the first half of the array and one from index 8
     * upward, after adding "==" padding, and XORs them byte by byte.
     */
    fun getKey(ss : Array<String>): String {
        var o = ""
        for (i in 0..ss.size / 2) {
            // Index example for i = 1: (1 * 1) % 5 = 1 for w and ((1 + 1) % 5) + 8 = 10 for v.
            var w = Base64.decode(ss[(i * i) % (i + 4)] + "==", 0)
            val v = Base64.decode(ss[((i + i) % (i + 4)) + 8] + "==", 0)
            var j = 0
            while (j < w.size) {
                w[j] = (w[j].toInt() xor v[j].toInt()).toByte()
                j += 1
            }
            // Only odd passes are kept, each prefixed by "-"; with 16 entries i runs 0 to 8,
            // giving four groups.
            if (i % 2 == 1) o = o + "-" + String(w, Charsets.UTF_8);
        }
        // Drops the leading "-" added by the first kept group.
        return o.substring(1)
    }


}
