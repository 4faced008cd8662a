package com.beltador;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;

public class Track {

    private static final boolean useProcessingThread = true;
    private static final String TAG = "TRACK";
    private static TrackCamera trackCamera = null;
    private static String fileSequencePath = "";
    private static Runnable processCallback;


    static TRACKTHREAD trackthread = null;

    static {
        System.loadLibrary("VARAPI-Android");
        System.loadLibrary("RSToolkit");
    }

    private static boolean isPermissionGranted(Activity context) {
        String write;
        String read;

        // From API 33 the media permissions replace the storage ones. There "write" holds
        // READ_MEDIA_VIDEO.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            read = Manifest.permission.READ_EXTERNAL_STORAGE;
            write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        else {
            read = Manifest.permission.READ_MEDIA_IMAGES;
            write = Manifest.permission.READ_MEDIA_VIDEO;
        }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(read) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(write) != PackageManager.PERMISSION_GRANTED)
        {
            // Permissions are only checked, never requested. The caller must obtain them before
            // initialize.
            Toast.makeText(context, "Permissions (Camera/Storage) are not Granted", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    // native calls

    public static boolean initialize(Context context) {

        // The context must be an Activity. Any other Context fails this cast.
        if(!isPermissionGranted((Activity) context)){
            return false;
        }

        // A non-empty sequence path, set through setFileSequencePath beforehand, replaces the
        // camera. trackCamera then stays null and the preview size reads as 0 by 0. Both the
        // framework and the sequence must start.
        if (!fileSequencePath.isEmpty()){
            //Initialize track with image sequence path
            return initializeFramework() && setImageSequencePath(fileSequencePath);
        }
        else {
            trackCamera = new TrackCamera(context, TrackCamera.FrameType.NORMAL_RGBA);
            // The camera frame buffer and its size are handed to native code before the framework
            // is initialized.
            setCameraBuffers(trackCamera.getMainFrameBuffer(), trackCamera.getPreviewSize().getWidth(), trackCamera.getPreviewSize().getHeight());
            //Initialize the framework
            if (!initializeFramework()) {
                Log.e(TAG, "ERROR: could not initialize framework");
                Toast.makeText(context, "ERROR: could not initialize framework", Toast.LENGTH_LONG).show();
                dumpLog();
                return false;
            }
        }

        return true;
    }

    public static void setFileSequencePath(String path)
    {
        fileSequencePath = path;
    }

    /**
     * The callback runs on whichever thread called process: the processing thread, or the caller
     * of processWithCallback.
     */
    public static void setProcessingCallback(Runnable callback)
    {
        processCallback = callback;
    }

    public static boolean processWithCallback()
    {
        if (!process()) {
            Log.e(TAG, "Could not process current frame");
            return false;
        }

        if (processCallback != null)
            processCallback.run();

        return true;
    }

    public static int[] getPreviewSize()
    {
        // {0, 0} when no camera exists, either before initialize or in image sequence mode.
        if (trackCamera == null) return new int[]{0, 0};
        return new int[]{ trackCamera.getPreviewSize().getWidth(), trackCamera.getPreviewSize().getHeight()};
    }

    public static ByteBuffer getMainFrameBuffer()
    {
        if (trackCamera != null)
            return trackCamera.getMainFrameBuffer();

        return null;
    }

    public static ByteBuffer getSubFrame()
    {
        if (trackCamera != null)
            return trackCamera.getSubFrameBuffer();

        return null;
    }

    public static boolean close() throws InterruptedException {

        // Frame sources are stopped first. The native stop and clean come last.
        stopProcessing();

        if (trackCamera != null)
            trackCamera.close();

        if (trackthread != null) {
            // Clearing the reference lets the next setNewFrameIsAvailable create a fresh thread.
            trackthread = null;
        }

        // Toolkit recreates its handle on its next conversion.
        Toolkit.close();
        stop();
        clean();
        return true;
    }

    // thread handling

    private static void startInternalProcessingThread()
    {
        // run executes on the TRACKTHREAD itself, so stopThread's join waits for it.
        if (trackthread == null) {
            trackthread = new TRACKTHREAD();
            trackthread.setName("TRACKTHREAD");
            trackthread.setPriority(Thread.NORM_PRIORITY);
            trackthread.start();
        }
    }

    public static void setNewFrameIsAvailable()
    {
        startInternalProcessingThread();
        // isRun turns true only once run has started, so a frame signalled before that is not
        // processed.
        if (trackthread.isRun)
            trackthread.trigger();
    }

    public static void startProcessing()
    {
         if (trackCamera != null)
             trackCamera.start();

         // A thread that already runs is not started twice.
         if (trackthread != null && trackthread.getState() == Thread.State.NEW) {
             trackthread.start();
         }
    }

    public static void stopProcessing() throws InterruptedException {

        // The camera stops first so no new frames are signalled while the thread shuts down.
        if (trackCamera != null)
            trackCamera.stop();

        if (trackthread != null) {
            trackthread.stopThread();
            // An ended thread cannot start again: the next setNewFrameIsAvailable creates a fresh one.
            trackthread = null;
        }
    }

    // internal thread to loop process

    static class TRACKTHREAD extends Thread
    {
        boolean isRun = false;

        /**
         * run holds this monitor while processing, so trigger blocks until run is back in wait().
         * The caller of setNewFrameIsAvailable therefore waits out the frame in progress.
         */
        public synchronized void trigger()
        {
            notifyAll();
        }

        /**
         * Like trigger, this waits for the current frame to finish before it can set isRun.
         */
        public synchronized void stopThread() throws InterruptedException {
            isRun = false;
            notifyAll();
            join();
        }

        @Override
        public synchronized void run() {
            isRun = true;
            while (isRun)
            {
                try {
                    // Woken by trigger or by stopThread. Either way, process runs once before
                    // isRun is read again.
                    wait();
                    // process the current frame
                    if (!Track.process()) {
                        Log.e(TAG, "Could not process current frame");
                    }
                    else if (processCallback != null) {
                        processCallback.run();
                    }
                }
                catch (Exception e) {
                    // Any exception, including an interrupt during wait, ends the loop for good. A
                    // new thread is created only after trackthread is reset to null, as close
                    // does.
                    isRun = false;
                    this.interrupt();
                    Log.e(TAG, "Error on processing thread");
                }
            }
        }
    }

    // external native calls

    // Set the license key
    public static native boolean setLicenseKey(String licensekey);

    // Sets the path to the target data
    public static native boolean setTargetDataPath(String path);

    // Sets the targets to be loaded by the tracker
    public static native boolean setTargetNames(String[] names);

    // Provides information for the targets compared to what was set by the application
    public static native boolean setTargetInfo(Common.TargetInformation[] targets);

    // get the current target infos loaded by the Tracker
    public static native void getTargetInfo(Common.TargetInformation[] targets);

    // Sets the Texture ID where the framework renders to.
    public static native void setTextureID(int texture_id);

    // Returns the internal version of the Framework
    public static native String getFrameworkVersion();

    // Returns current state of the Framework
    public static native Common.FrameworkState getFrameworkState();

    // Returns the version of the current map points
    public static native int getMapPointsVersion(String path);

    // Returns the current map points
    public static native Common.Vec3[] getMapPoints(String path);

    // Let the framework build a new Map in the memory
    public native static boolean enableMapTargetGeneration(boolean enable_mapTracking, String saveMapFilepath, String save_NewMapKeyframesFilepath);

    // Let the framework save the current map
    public static native boolean saveMapTarget();

    // Initializes the framework
    private static native boolean initializeFramework();

    // Process the current frame, fetching new camera samples and executing tracking
    public static native boolean process();

    // Get the results from the tracking for all targets.
    public static native void getTrackingResult(Common.TrackerResult[] poses);

    public static native int getConcurrentTrackingResult(Common.TrackerResult[] poses, int limit);

    // Load the calibration data from a file
    public static native boolean loadCameraCalibration(String xmlFile_path);

    // Set the calibration data for the camera on the framework
    public static native boolean setCameraCalibration(Common.CameraCalibration calibration);

    // Get the calibration data for the camera from the framework
    public static native void getCameraCalibration(Common.CameraCalibration calibration);

    public static native void dumpLog();

    // Sets the wrapper for camera
    private static native void setCameraBuffers(ByteBuffer mainFrameBuffer, int width, int height);

    // Set the root path for the image sequence
    private static native boolean setImageSequencePath(String filepath);

    // Returns an error message
    public static native String getLog();

    public static native long GetRenderEventFunc();

    // Start recording images polled from the tracker
    public static native boolean startRecording(String path, boolean singleFiles);

    // Stop recording images polled from the tracker
    public static native boolean stopRecording();

    // return true if images is being recorded from the Tracker
    public static native boolean isRecording();

    // Returns the 3D model in CAD format
    public static native boolean getCADModel(Common.CADModel model, String filePath);

    // Cleanup the Framework
    private static native void clean();

    // Stops the framework
    private static native void stop();
}
