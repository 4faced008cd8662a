/*
 * Runs the menu screen that launches the tracking screen in one of several play modes. Each button
 * stores its mode, and any chosen target names, in the shared `trackConfig`, then calls
 * `setupAndStartTrackFramework`. That method checks permissions, shows the loading overlay and
 * starts `TrackActivity`. A permission result for `PERMISSIONPLAYOK` retries the launch with
 * `trackConfig.playMode`, and `onResume` hides the overlay again when the user returns. `onStart`
 * asks for permissions and copies the bundled target data on a worker thread, so the target
 * folders exist before any list is read.
 */
package com.beltador.tracksample

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.get
import com.beltador.FileAccessHelper
import com.beltador.tracksample.databinding.ActivityMainBinding
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.stream.IntStream

/**
 * Menu screen. Nearly all state it hands to the tracking screen lives in the `TrackConfig`
 * singleton rather than in Intent extras.
 */
class MainActivity : AppCompatActivity() {
    // Views
    private lateinit var binding: ActivityMainBinding

    // App states
    private var doubleBackToExitPressedOnce: Boolean = false

    /**
     * Log tag used when a launch is refused for missing permissions.
     */
    private val TAG = "TRACK_MENU"
    /**
     * Shared configuration object. Values written here, such as the selected targets, are what the
     * next launch reads.
     */
    private var trackConfig = TrackConfig.instance()

    // Permission constants
    private val PERMISSIONSTARTOK = 100
    /**
     * Only results that arrive with this code restart the tracking launch. Results for
     * `PERMISSIONSTARTOK` only show a toast when something is denied.
     */
    private val PERMISSIONPLAYOK = 101

    // supported devices
    private val supportedDevices = listOf("SM-G991", "SM-G988", "SM-G977", "SM-N976")

    /**
     * Wires every menu button to a mode. It ends by warning about unsupported devices unless the
     * user turned that warning off.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.buttonStartImageTracking.setOnClickListener {
            setupAndStartTrackFramework(PlayMode.Image)
        }

        binding.buttonStartQRCodeTracking.setOnClickListener {
            setupAndStartTrackFramework(PlayMode.QR)
        }

        binding.buttonStartHybrid.setOnClickListener {
            setupAndStartTrackFramework(PlayMode.Hybrid)
        }

        binding.buttonStartCADTargetTracking.setOnClickListener {
            // Collect targets
            val context = this
            val targetNames = FileAccessHelper.listTargetNames(context, trackConfig.targetDataPathCAD)
                
            // Create a dialog with a multi-choice list of targets
            val dialog = AlertDialog.Builder(context)
            dialog.setTitle("Select Targets")
                
            // Add targets as a multi-choice list and keep track of which ones are selected
            val selectedTargets = BooleanArray(targetNames.size)
            // `selectedTargets` already holds the new state of the tapped row when this runs, so
            // the count includes the tap. With a limit of 3, checking a third row makes the count
            // 3, so the else branch disables every unchecked row. Unchecking one drops the count
            // to 2 and re-enables all rows.
            dialog.setMultiChoiceItems(targetNames, selectedTargets) { dialogInterface, index, isChecked ->
                if (selectedTargets.count { it } < trackConfig.maxNumberOfCADTargets) {
                    IntStream.range(0, targetNames.size).forEach {
                        ((dialogInterface as AlertDialog).listView[it] as AppCompatCheckedTextView).isEnabled = true
                    }
                } else {
                    IntStream.range(0, targetNames.size).forEach {
                        val currentItem = (dialogInterface as AlertDialog).listView[it] as AppCompatCheckedTextView
                        currentItem.isEnabled = selectedTargets[it]
                        // Only reached if the count went past the limit, for example through a
                        // disabled row that still took the tap. The tapped row is then unchecked
                        // in both the array and the list view, so the two agree.
                        if (selectedTargets.count { it } > trackConfig.maxNumberOfCADTargets) {
                            if (index == it) {
                                selectedTargets[index] = false
                                dialogInterface.listView.setItemChecked(index, false)
                                currentItem.isEnabled = false
                                Toast.makeText(this, "You can not select more than ${trackConfig.maxNumberOfCADTargets} CAD targets.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
            // Collects checked names in list order. Pressing OK closes the dialog even when
            // nothing is checked, so after the toast the user must open it again.
            dialog.setPositiveButton("OK") { dialogInterface, _ ->
                var selectedTargetNames = arrayOf<String>()
                targetNames.forEachIndexed { index, target ->
                    if (selectedTargets[index]) {
                        selectedTargetNames += target
                    }
                }
                if (selectedTargetNames.isEmpty()) {
                    Toast.makeText(this, "At least one target should be selected", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                trackConfig.targetCAD = selectedTargetNames
                setupAndStartTrackFramework(PlayMode.CAD)
            }
            dialog.setNegativeButton("Cancel", null)
            dialog.create().show()
        }

        binding.buttonStartMapRecording.setOnClickListener {
            // The default name contains only letters, digits and underscores, so it passes the
            // name check below unless the user edits it.
            val dateFormat = SimpleDateFormat("ddMMyyyy_hhmmss")
            var mapTargetName = "MAP_" + dateFormat.format(Date())

            val context = this
            val dialogBuilder = AlertDialog.Builder(context)
            dialogBuilder.setTitle("New MAP target name")
            val input = EditText(context)
            input.inputType = InputType.TYPE_CLASS_TEXT
            input.setText(mapTargetName)
            dialogBuilder.setView(input)

            // Checks are ordered from cheapest to costliest: empty, allowed characters, then a
            // file-system lookup for an existing map target. Any failure only shows a toast, and
            // the dialog closes anyway.
            dialogBuilder.setPositiveButton("OK") { dialog, _ ->
                mapTargetName = input.text.toString()
                // The regex below would also reject an empty name. This check exists only to give
                // a clearer message.
                if (mapTargetName.isEmpty()) {
                    Toast.makeText(this, "Target name can not be empty", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (!mapTargetName.matches(Regex("^[a-zA-Z0-9_]+$"))) {
                    Toast.makeText(this, "Target name can only consist of 'a-z' 'A-Z' '0-9' '_'", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val targetNames = FileAccessHelper.listTargetNames(context, trackConfig.targetDataPathMap)
                if (targetNames.contains(mapTargetName)) {
                    Toast.makeText(context, "Target name already exists", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The name must be stored before the launch, because the launch reads it from the
                // shared config.
                trackConfig.mapRecordingTargetName = mapTargetName
                setupAndStartTrackFramework(PlayMode.MapRecording)
            }

            dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }

            dialogBuilder.show()
        }

        binding.buttonStartMapTargetTracking.setOnClickListener {
            // Collect targets
            val context = this
            val targetNames = FileAccessHelper.listTargetNames(context, trackConfig.targetDataPathMap)
            // Returns early so the user never sees an empty selection dialog.
            if (targetNames.isNullOrEmpty()) {
                Toast.makeText(
                    context,
                    "No MAP targets recorded yet.",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // Create a dialog with a multi-choice list of targets
            val dialog = AlertDialog.Builder(context)
            dialog.setTitle("Select Targets")

            // Add targets as a multi-choice list and keep track of which ones are selected
            val selectedTargets = BooleanArray(targetNames.size)
            // Same limit logic as the CAD dialog, but bounded by `maxAmountOfMapTargets`.
            dialog.setMultiChoiceItems(targetNames, selectedTargets) { dialogInterface, index, isChecked ->
                if (selectedTargets.count { it } < trackConfig.maxAmountOfMapTargets) {
                    IntStream.range(0, targetNames.size).forEach {
                        ((dialogInterface as AlertDialog).listView[it] as AppCompatCheckedTextView).isEnabled = true
                    }
                } else {
                    IntStream.range(0, targetNames.size).forEach {
                        val currentItem = (dialogInterface as AlertDialog).listView[it] as AppCompatCheckedTextView
                        currentItem.isEnabled = selectedTargets[it]
                        if (selectedTargets.count { it } > trackConfig.maxAmountOfMapTargets) {
                            if (index == it) {
                                selectedTargets[index] = false
                                dialogInterface.listView.setItemChecked(index, false)
                                currentItem.isEnabled = false
                                Toast.makeText(this, "You can not select more than ${trackConfig.maxAmountOfMapTargets} map targets.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
            dialog.setPositiveButton("OK") { dialogInterface, _ ->
                var selectedTargetNames = arrayOf<String>()
                targetNames.forEachIndexed { index, target ->
                    if (selectedTargets[index]) {
                        selectedTargetNames += target
                    }
                }
                if (selectedTargetNames.isEmpty()) {
                    Toast.makeText(this, "At least one target should be selected", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                trackConfig.targetMap = selectedTargetNames
                // Selected map targets are replayed, so the mode here is `MapReplay`, not
                // `MapRecording`.
                setupAndStartTrackFramework(PlayMode.MapReplay)
            }
            dialog.setNegativeButton("Cancel", null)
            dialog.create().show()
        }

        binding.buttonStartShapeTargetTracking.setOnClickListener {
            setupAndStartTrackFramework(PlayMode.Shape)
        }

        binding.buttonInstructions.setOnClickListener {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Instructions")
            // The instruction string resource is a format string that takes a version argument.
            dialog.setMessage(getString(R.string.instructionText, "1.6.0"))
            dialog.setPositiveButton("OK", null)
            // Opens the documentation address stored in resources in whatever app handles
            // `ACTION_VIEW` for it.
            dialog.setNegativeButton("View Documentation") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.linkTrackDocumentation)))
                startActivity(intent)
            }
            dialog.create().show()
        }

        // Show message to user if device is not supported
        val prefs = getPreferences(Context.MODE_PRIVATE)
        // The preference key defaults to true, so the warning shows until the user ticks the
        // checkbox and presses OK.
        if (!prefs.getBoolean(getString(R.string.unsupportedDeviceDialog), true)) return
        val deviceNames = mutableListOf<String>()
        // A device counts as supported when `Build.MODEL` contains any listed prefix as a
        // substring.
        supportedDevices.forEach { if (Build.MODEL.contains(it)) deviceNames.add(it) }
        if (deviceNames.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Warning")

            val layout = LinearLayout(this)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(45, 45, 0, 0)
            val checkBox = CheckBox(this)
            checkBox.text = "Do not show again"
            layout.addView(checkBox, layoutParams)
            builder.setView(layout)

            builder.setMessage("This device is not officially supported by TRACK. You can still use TRACK but tracking quality will not be guaranteed.")

            builder.setPositiveButton("OK") { _, _ ->
                if (checkBox.isChecked) {
                    with(prefs.edit()) {
                        putBoolean(getString(R.string.unsupportedDeviceDialog), false)
                        // `commit` writes synchronously, so the choice is saved before the dialog
                        // is gone.
                        commit()
                    }
                }
            }

            // Closes the menu activity outright instead of only dismissing the warning.
            builder.setNegativeButton("QUIT") { _, _ -> finish() }

            builder.show()
        }
    }

    /**
     * Runs on every return to the foreground. The permission request here does not launch anything
     * by itself.
     */
    override fun onStart() {
        super.onStart()
        permissionCheck(PERMISSIONSTARTOK)
        // Asset copying is file I/O, so it runs off the main thread. Toasts from it must be posted
        // back with `runOnUiThread`.
        Thread {
            if (!prepareTargetData()) runOnUiThread { Toast.makeText(this@MainActivity, "TRACK : ERROR Could not prepare target data", Toast.LENGTH_LONG).show() }
        }.start()
    }

    /**
     * Coming back from the tracking screen lands here, so the loading overlay shown before the
     * launch is hidden. With `useFileSequence` set, the last play mode starts again automatically.
     */
    override fun onResume() {
        super.onResume()
        binding.loadingScreen.visibility = View.GONE
        if (trackConfig.useFileSequence) setupAndStartTrackFramework(trackConfig.playMode)
    }

    /**
     * Exits only on a second back press within 2000 ms. The delayed reset clears the flag after
     * that time, so the next press asks again.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) { finish(); return }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies the flags each time focus returns, because immersive mode is cleared when
        // dialogs or system bars take focus.
        if (hasFocus) hideSystemUI()
    }

    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = (
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * Returns true only when the camera permission and both storage permissions are already
     * granted. Otherwise it starts an asynchronous request and returns false, and the answer
     * arrives later in `onRequestPermissionsResult` with the same request code.
     */
    private fun permissionCheck(requestCode: Int): Boolean {
        val storageReadPermission: String
        val storageWritePermission: String
        // From API 33 on, the two storage entries are replaced by the media read permissions. The
        // local variable names are kept as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storageReadPermission = Manifest.permission.READ_MEDIA_IMAGES
            storageWritePermission = Manifest.permission.READ_MEDIA_VIDEO
        } else {
            storageReadPermission = Manifest.permission.READ_EXTERNAL_STORAGE
            storageWritePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

        // check permissions
        return if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) ||
            (ContextCompat.checkSelfPermission(this, storageReadPermission)
                        != PackageManager.PERMISSION_GRANTED) ||
            (ContextCompat.checkSelfPermission(this, storageWritePermission)
                        != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA, storageReadPermission, storageWritePermission),
                    requestCode)
            false
        } else {
            true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Requires at least three results with the first three granted. A cancelled request
        // arrives with an empty array and counts as denied.
        val allGranted = grantResults.size >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED
        if (allGranted) {
            if (requestCode == PERMISSIONPLAYOK) setupAndStartTrackFramework(trackConfig.playMode)
        } else {
            Toast.makeText(this, "All permissions need to be granted for using BELTADOR TRACK Framework", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * `setup` runs before the permission check, so a refused launch can be retried from
     * `onRequestPermissionsResult` using `trackConfig.playMode` instead of this argument.
     */
    private fun setupAndStartTrackFramework(mode: PlayMode) {
        trackConfig.setup(mode)
        if (!permissionCheck(PERMISSIONPLAYOK)) {
            //this method will be called again if all permissions are granted
            Log.e(TAG, "Can not initialize framework. No camera or file permission")
            return
        }
        // A null `targets` value after `setup` means no target is configured for this mode, so
        // nothing is started.
        if (trackConfig.targets == null) {
            Toast.makeText(this, "ERROR No target set", Toast.LENGTH_LONG).show()
            return
        }
        // The overlay stays visible until `onResume` runs again after the tracking screen closes.
        binding.loadingScreen.visibility = View.VISIBLE
        startActivity(Intent(this, TrackActivity::class.java))
    }

    // Copy target data from assets to files
    private fun prepareTargetData(): Boolean {
        return try {
            FileAccessHelper.copyTargetData(this, trackConfig.targetAssetPath)
            val targetDataPath = FileAccessHelper.getLocalPath(this, trackConfig.targetDataPathMap)
            // The map folder is created even when empty, because the map record and replay flows
            // list names from it.
            if (!targetDataPath.exists()) {
                if (!targetDataPath.mkdirs()) throw IOException("Could not create folder")
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            runOnUiThread { Toast.makeText(applicationContext, "TRACK : ERROR could not prepare target data files", Toast.LENGTH_LONG).show() }
            false
        }
    }

}
