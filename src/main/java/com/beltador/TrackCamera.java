/*
 * Opens a back-facing camera chosen by the requested frame type and streams its preview into image
 * readers. Each YUV image is converted to RGBA in a per-frame buffer, and Track is then signalled.
 * The constructor picks the camera ID and pushes lens calibration to Track. start() opens the
 * device; the device callback builds a capture session, and the session callback starts a
 * repeating request from createCaptureRequest. The callbacks, stop() and close() all share the
 * cameraDevice and cameraCaptureSession fields, which are null until the matching callback has
 * run.
 */
package com.beltador;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class TrackCamera {

    private static final String TAG = "TRACKCamera";
    /**
     * The frame size sets each RGBA buffer to 960*720*4 = 2,764,800 bytes. The process size is
     * used only for the calibration resolution and the scale applied to the lens intrinsics.
     */
    static final int frameHeight = 720;
    static final int frameWidth = 960;
    static final int processHeight = 480;
    static final int processWidth = 640;
    static final int depthHeight = 240;
    static final int depthWidth = 320;
    static final int frameChannel = 4;

    private final CameraManager manager;
    private final Frame mainFrame;
    private final Frame subFrame;
    private final String mainCameraID;
    private String[] physicalCameraID = new String[2];
    private float focalDistance = 0.f;
    private CameraDevice cameraDevice;
    private CameraCaptureSession cameraCaptureSession;
    public Common.CameraCalibration cameraCalibration = null;

    /**
     * Each type fixes the image reader size and the bytes per pixel of its RGBA buffer; DEPTH
     * gives 320*240*4 = 307,200 bytes.
     */
    enum FrameType {
        NORMAL_RGBA(new Size(frameWidth, frameHeight), frameChannel),
        WIDE_RGBA(new Size(frameWidth, frameHeight), frameChannel),
        MULTI_RGBA(new Size(frameWidth, frameHeight), frameChannel),
        DEPTH(new Size(depthWidth, depthHeight), frameChannel);
        Size frameSize;
        int channelSize;

        FrameType(Size size, int channelSize) {
            this.frameSize = size;
            this.channelSize = channelSize;
        }
    }

    /**
     * onConfigured stores the session so that stop() and close() can reach it, then starts the
     * repeating preview request with no capture listener.
     */
    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            cameraCaptureSession = session;
            try {
                session.setRepeatingRequest(createCaptureRequest(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e(TAG, "CameraCaptureSession failed");
        }
    };

    /**
     * The device is stored before the session is created because createCaptureRequest, run later
     * from onConfigured, reads cameraDevice.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.i(TAG, "Camera is opened");
            TrackCamera.this.cameraDevice = cameraDevice;
            try {
                if (mainFrame.getSurface() != null && mainFrame.getSurface().isValid()) {
                    // In multi mode on Android 9+, the main reader is bound to physical ID slot 0
                    // and the sub reader to slot 1. Otherwise only the main surface joins the
                    // session, so subFrame never receives images.
                    if (mainFrame.frameType == FrameType.MULTI_RGBA && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        List<OutputConfiguration> configurationList = new ArrayList<>();
                        configurationList.add(new OutputConfiguration(mainFrame.imageReader.getSurface()));
                        configurationList.add(new OutputConfiguration(subFrame.imageReader.getSurface()));
                        configurationList.get(0).setPhysicalCameraId(physicalCameraID[0]);
                        configurationList.get(1).setPhysicalCameraId(physicalCameraID[1]);
                        SessionConfiguration sessionConfiguration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configurationList, AsyncTask.SERIAL_EXECUTOR, sessionStateCallback);
                        cameraDevice.createCaptureSession(sessionConfiguration);
                    } else {
                        cameraDevice.createCaptureSession(Collections.singletonList(mainFrame.getSurface()), sessionStateCallback, null);
                    }
                } else Log.e(TAG, "failed creating preview surface");
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.i(TAG, "Camera is disconnected");
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            Log.e(TAG, "Error on Camera device '" + cameraDevice.getId() + "': code " + i);
        }
    };

    /**
     * Both frames use the same type, so single-camera types still allocate a sub reader and
     * buffer. getCameraID also fills mainFrame.frameFPS and focalDistance, which
     * createCaptureRequest reads later.
     */
    TrackCamera(Context context, FrameType frameType) {
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.mainFrame = new Frame(frameType);
        this.subFrame = new Frame(frameType);
        mainCameraID = getCameraID(manager, frameType);
        // Without a camera there is nothing to set up; start() reports the missing ID.
        if (mainCameraID != null)
            setupCameraConfigs(manager, mainCameraID);
    }

    /**
     * Returns the buffer that the main frame's listener converts into; the same object is
     * overwritten with every new image.
     */
    public ByteBuffer getMainFrameBuffer() {
        if (mainFrame == null) {
            Log.e(TAG, "Frame is not initialized");
            return null;
        }
        return mainFrame.buffer;
    }

    public ByteBuffer getSubFrameBuffer() {
        if (subFrame == null) {
            Log.e(TAG, "Sub frame is not initialized");
            return null;
        }
        return subFrame.buffer;
    }

    public Size getPreviewSize() {
        if (mainFrame == null) {
            Log.e(TAG, "Frame is not initialized");
            return null;
        }
        return mainFrame.frameType.frameSize;
    }

    /**
     * Opening is asynchronous: session setup and streaming happen later in stateCallback. A
     * SecurityException here means camera permission is missing.
     */
    public void start() {
        if (mainCameraID == null) {
            Log.e(TAG, "Can not start camera. this device is not supporting " + mainFrame.frameType);
            return;
        }
        try {
            manager.openCamera(mainCameraID, stateCallback, null);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Error on starting camera");
        }
    }

    /**
     * Aborts pending and repeating captures but keeps the session and device open; before
     * onConfigured has run it does nothing.
     */
    public void stop() {
        if (cameraCaptureSession == null) return;
        try {
            cameraCaptureSession.abortCaptures();
        } catch (Exception e) {
            Log.e(TAG, "Error on stopping camera");
        }
    }

    public void close() {
        // Teardown runs captures, then session, then device, then the readers; the session only
        // once it has been configured.
        try {
            if (cameraCaptureSession != null) {
                cameraCaptureSession.abortCaptures();
                cameraCaptureSession.close();
            }
            if (cameraDevice != null)
                cameraDevice.close();
            mainFrame.destroy();
            subFrame.destroy();
        } catch (Exception e) {
            Log.e(TAG, "Error on closing camera");
        }
    }

    /**
     * Walks the IDs in list order and returns the first back-facing one that fits the type, or
     * null. NORMAL takes the first back camera, WIDE the first back camera whose ID is not "0",
     * DEPTH one with depth output, and MULTI one with logical multi-camera support. Focus distance
     * and FPS range are written for every ID visited, so they hold the returned camera's values
     * when a match is found.
     */
    private String getCameraID(CameraManager manager, FrameType frameType) {
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                this.focalDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) * 0.15f;
                // Picks the range with the highest upper bound and breaks ties by the higher lower
                // bound: from [15,30], [30,30] and [24,24] it picks [30,30].
                mainFrame.frameFPS = Collections.max(Arrays.asList(fpsRanges), Comparator.comparing(Range<Integer>::getUpper).thenComparing(Range::getLower));  // setup maximum fps

                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    switch (frameType) {
                        case MULTI_RGBA:
                            // Below Android 9 this returns null at the first back camera, without
                            // looking at the others.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                Log.e(TAG, FrameType.MULTI_RGBA + " is supported from Android 9.0");
                                return null;
                            }
                            if (Arrays.stream(capabilities).anyMatch(val -> val == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
                                Set<String> physicalIDs = characteristics.getPhysicalCameraIds();
                                // toArray returns a new array when the set holds more than two
                                // IDs; slot 0 feeds the main frame and slot 1 the sub frame.
                                physicalCameraID = physicalIDs.toArray(physicalCameraID);
                                return id;
                            }
                            break;
                        case WIDE_RGBA:
                            // True for any ID other than exactly "0".
                            if (id.compareTo("0") != 0) {
                                return id;
                            }
                            break;
                        case NORMAL_RGBA:
                            return id;
                        case DEPTH:
                            if (Arrays.stream(capabilities).anyMatch(val -> val == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT)) {
                                return id;
                            }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs only on Android 9+ and builds a calibration for the 640x480 processing resolution. Four
     * model-string matches get fixed values. Other devices scale the lens intrinsics by
     * processWidth over the active array width: with an array right edge of 4000, scale = 640/4000
     * = 0.16, and an fx of 3000 becomes 480. If the active array size is missing, the
     * NullPointerException is caught before the calibration is created, so cameraCalibration stays
     * null and Track is not updated.
     */
    private void setupCameraConfigs(CameraManager manager, String ID) {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(ID);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                float[] intrinsic = characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
                float[] distortion = characteristics.get(CameraCharacteristics.LENS_DISTORTION);
                Rect arraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                float scale = processWidth / (float)arraySize.right;

                cameraCalibration = new Common.CameraCalibration();
                Common.CameraCalibration data = cameraCalibration;
                data.mResolution = new int[]{processWidth, processHeight};
                // Fixed calibration values for specific device models
                if(Build.MODEL.contains("SM-G991")) {
                    data.mFocalLength = new double[]{504.583,503.509};
                    data.mPrincipalPoint = new double[]{328.471,229.213};
                    data.mDistortion = new double[]{0.0, 0.0,  0.000, 0.000, 0.0};
                } else if(Build.MODEL.contains("SM-G988")) {
                    data.mFocalLength = new double[]{454.985,460.682};
                    data.mPrincipalPoint = new double[]{329.894,275.465};
                    data.mDistortion = new double[]{0.0, 0.0,  0.000, 0.000, 0.0};
                } else if(Build.MODEL.contains("SM-G977")) {
                    data.mFocalLength = new double[]{501.354, 501.420};
                    data.mPrincipalPoint = new double[]{309.161, 246.531};
                    data.mDistortion = new double[]{0.076963,  -0.127221, 0.004372, -0.003172, 0.0};
                } else if(Build.MODEL.contains("SM-N976")) {
                    data.mFocalLength = new double[]{502.008, 501.623};
                    data.mPrincipalPoint = new double[]{324.855, 238.720};
                    data.mDistortion = new double[]{0.121467,  -0.253504, -0.003567, 0.006587, 0.0};
                } else {
                    // The intrinsic array is ordered fx, fy, cx, cy, skew. A zero or missing focal
                    // length falls back to 640, and a missing principal point falls back to
                    // 320,240, the centre of 640x480.
                    if (intrinsic != null && intrinsic[0] != 0) {
                        data.mFocalLength = new double[]{intrinsic[0] * scale, intrinsic[1] * scale};
                    } else {
                        data.mFocalLength = new double[]{640.0, 640.0};
                    }

                    if (intrinsic != null && intrinsic[2] != 0) {
                        data.mPrincipalPoint = new double[]{intrinsic[2] * scale, intrinsic[3] * scale};
                    } else {
                        data.mPrincipalPoint = new double[]{320.0, 240.0};
                    }

                    // LENS_DISTORTION is ordered k1, k2, k3, p1, p2; this reorders it to k1, k2,
                    // p1, p2, k3. With no distortion data, mDistortion is left unset here.
                    if (distortion != null) {
                        data.mDistortion = new double[]{distortion[0], distortion[1], distortion[3], distortion[4], distortion[2]};
                    }
                }
                Track.setCameraCalibration(data);
            }
        } catch (CameraAccessException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * AF mode is set twice and the later OFF wins, so the lens stays at the manual focalDistance.
     * Targets match the session outputs: the main surface, plus the sub surface in multi mode. On
     * an access failure it returns null, and that null is what setRepeatingRequest receives.
     */
    private CaptureRequest createCaptureRequest() {
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mainFrame.frameFPS);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focalDistance);
            builder.addTarget(mainFrame.getSurface());
            if (mainFrame.frameType == FrameType.MULTI_RGBA)
                builder.addTarget(subFrame.getSurface());
            return builder.build();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Owns one image reader, holding at most two images, and the RGBA buffer its listener fills.
     * NV21Buffer is static, so all frames share one staging buffer, and each construction replaces
     * it. Both frames here share a type, so the size still matches.
     */
    static class Frame implements ImageReader.OnImageAvailableListener {
        private final FrameType frameType;
        private final ImageReader imageReader;
        private Range<Integer> frameFPS;
        private ByteBuffer buffer;
        private static ByteBuffer NV21Buffer;

        Frame(FrameType frameType) {
            this.frameType = frameType;
            this.buffer = ByteBuffer.allocateDirect(frameType.frameSize.getWidth() * frameType.frameSize.getHeight() * frameType.channelSize);
            // Marks position 0 so that later resets rewind to the start.
            this.buffer.mark();
            // Staging size is width*height*2: 960*720*2 = 1,382,400 bytes.
            NV21Buffer = ByteBuffer.allocate(frameType.frameSize.getWidth() * frameType.frameSize.getHeight() * 2);   // staging buffer for YUV to RGBA conversion
            NV21Buffer.mark();

            // DEPTH readers deliver DEPTH16 images; all other types deliver YUV_420_888, which the
            // listener converts as NV21.
            if (frameType == FrameType.DEPTH) {
                imageReader = ImageReader.newInstance(frameType.frameSize.getWidth(), frameType.frameSize.getHeight(), ImageFormat.DEPTH16, 2);
            } else {
                imageReader = ImageReader.newInstance(frameType.frameSize.getWidth(), frameType.frameSize.getHeight(), ImageFormat.YUV_420_888, 2);
            }
            // With a null handler, the listener runs on the looper of the thread that built the
            // frame.
            this.imageReader.setOnImageAvailableListener(this, null);
        }

        public FrameType getType() {
            return frameType;
        }

        /**
         * Closing the reader stops further images; clear() only resets the buffer's position and
         * limit and leaves its bytes in place.
         */
        public void destroy(){
            imageReader.close();
            buffer.clear();
        }

        public Surface getSurface() {
            return imageReader.getSurface();
        }

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // acquireLatestImage skips older queued images and returns null when none are ready.
            Image image = imageReader.acquireLatestImage();
            if (image == null) return;

            // Packs the luma plane, then plane 2, then plane 1, back to back, so that chroma
            // follows luma starting with V, the order the NV21 conversion reads. Each put advances
            // the staging position, and the reset below rewinds it to the mark.
            NV21Buffer.put(image.getPlanes()[0].getBuffer());
            NV21Buffer.put(image.getPlanes()[2].getBuffer());
            NV21Buffer.put(image.getPlanes()[1].getBuffer());
            Toolkit.yuvToRgb(NV21Buffer.array(),buffer.array(),frameType.frameSize.getWidth(),
                        frameType.frameSize.getHeight(),Toolkit.YuvFormat.NV21);

            // Without the reset, the next image's puts would start after this one's data and
            // overflow the staging buffer.
            NV21Buffer.reset();
            image.close();
            // Track is signalled only after the conversion has finished, so the RGBA buffer
            // already holds the whole new frame.
            Track.setNewFrameIsAvailable();
        }
    }
}
