/*
 * Shows the camera preview through an OpenGL ES 3 surface and draws a marker over each tracked
 * target. Target names arrive through setTargetNames. When the surface is created, createTargets
 * sizes the result arrays from those names, reads target info and camera calibration from Track,
 * and queues onto the GL thread the building of one SampleTarget per target, stored by name in
 * renderableLists. Each onDrawFrame draws the preview as a background plane, fetches the tracking
 * results and renders the SampleTarget of every result whose status is TRACKED. onMeasure and
 * onLayout stretch and shift the view so the preview keeps its aspect ratio.
 */
package com.beltador.tracksample;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.beltador.Common;
import com.beltador.Track;
import com.beltador.tracksample.Renderer.Renderable;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TrackRenderView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Pairs a renderer for the target's shape with a renderer for its axes, both placed at the
     * origin; the axis size depends on the target type and the first scale component.
     */
    static class SampleTarget {
        private final Renderable targetRenderer = new Renderable();
        private final Renderable axisRenderer = new Renderable();
        /**
         * Factor applied to a cylinder's first extent to size its axes; for example, an extent of
         * 0.2 gives axes of 0.3.
         */
        private final float typeDependentScaling = 1.5f;
        /**
         * Last map-point version taken in; it starts at 0, so any positive version counts as new.
         */
        private int version = 0;

        SampleTarget(Renderable.RenderType type, Common.CameraCalibration cc, double[] scale) {
            targetRenderer.initialize(type, false);
            targetRenderer.setPerspective(cc);
            targetRenderer.setScale((float) scale[0], (float) scale[1], (float) scale[2]);
            if (type == Renderable.RenderType.Cylinder){
                targetRenderer.setScale((float) scale[0], (float) scale[1], (float) scale[2]);
            }
            targetRenderer.setPosition(0,0,0);

            axisRenderer.initialize(Renderable.RenderType.Axis,false);
            axisRenderer.setPerspective(cc);
            // A CAD model gets axes scaled to zero, and a point map gets fixed 0.1 axes. Other
            // shapes get axes as long as their first extent, so a 0.2 x 0.1 x 0 plane gets axes of
            // 0.2.
            if (type == Renderable.RenderType.Model) {
                axisRenderer.setScale(0, 0, 0);
            }else if (type == Renderable.RenderType.Point) {
                axisRenderer.setScale(0.1f,0.1f,0.1f);
            }
            else if (type == Renderable.RenderType.Cylinder) {
                axisRenderer.setScale((float) scale[0]*typeDependentScaling, (float) scale[0]*typeDependentScaling, (float) scale[0]*typeDependentScaling);
            } else {
                axisRenderer.setScale((float) scale[0], (float) scale[0], (float) scale[0]);
            }
            axisRenderer.setPosition(0,0,0);
        }

        /**
         * Stores v and returns true only when v is strictly newer; an equal or older version
         * returns false, so callers reload vertices once per change.
         */
        public boolean updateVersion(int v) {
            if (version < v) {
                version = v;
                return true;
            }
            else
                return false;
        }

        public void setVertices(Common.Vec3[] vertices) {
            targetRenderer.setVertices(vertices);
        }

        /**
         * Sends the model's vertices and indices to the shape renderer, using the two-argument
         * setVertices with false rather than the one-argument form that setVertices above uses.
         */
        public void setModel(Common.CADModel cadModel) {
            targetRenderer.setVertices(cadModel.mVertices, false);
            targetRenderer.setIndices(cadModel.mIndices);
        }

        /**
         * Draws the shape first and then the axes, both posed by the same tracker result.
         */
        public void render(Common.TrackerResult result) {
            targetRenderer.render(result);
            axisRenderer.render(result);
        }


    }

    private final String TAG = this.getClass().getName();

    //Hashmap to save targetName - Renderable pairs
    private final HashMap<String, SampleTarget> renderableLists = new HashMap<>();
    /**
     * Full-screen plane that shows the preview frame; onSurfaceCreated sets it up with an
     * orthogonal projection, and it is drawn first in every frame.
     */
    private final Renderable backgroundRenderer = new Renderable();

    /// Camera calibration shared by all target renderers
    private Common.CameraCalibration cameraCalibration = new Common.CameraCalibration();

    /**
     * Stays empty until setTargetNames is called. createTargets sizes trackerResults and
     * targetInformation from it, and it runs only from onSurfaceCreated, so names set later take
     * effect at the next surface creation.
     */
    private String[] targetNames = {};
    private Common.TrackerResult[] trackerResults = {};
    private Common.TargetInformation[] targetInformation = {};
    /**
     * When true, every target is built as a point cloud, and its points are reloaded in any frame
     * where the map version rises. The build step reads the flag when it runs, so a later change
     * affects only the per-frame reload, not the shape already chosen.
     */
    public boolean isMapRecordMode = false;

    public TrackRenderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Requests an ES 3 context, registers this view as its own renderer, and draws only when a
        // render is requested rather than continuously.
        setEGLContextClientVersion(3);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        getHolder().addCallback(this);

        // Maps the display rotation to the angle handed to Renderable, always the display angle
        // minus 90: ROTATION_0 gives -90, ROTATION_90 gives 0, ROTATION_180 gives 90 and
        // ROTATION_270 gives 180.
        float rotate = 0;
        switch (context.getDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotate = -90;
                break;

            case Surface.ROTATION_90:
                rotate = 0;
                break;

            case Surface.ROTATION_180:
                rotate = 90;
                break;

            case Surface.ROTATION_270:
                rotate = 180;
                break;
        }
        Renderable.applyScreenRotation(rotate);
        Log.d(TAG, "CONTEXT: " + context);
    }

    public void setTargetNames(String[] targetNames) {
        this.targetNames = targetNames;
    }

    private void createTargets() {
        // Creates one result entry and one info entry per name, each built with its target name
        // before the arrays are passed to Track.
        trackerResults = new Common.TrackerResult[targetNames.length];
        targetInformation = new Common.TargetInformation[targetNames.length];
        for (int i = 0 ; i < targetNames.length ; i++) {
            trackerResults[i] = new Common.TrackerResult(targetNames[i]);
            targetInformation[i] = new Common.TargetInformation(targetNames[i]);
        }

        Track.getCameraCalibration(cameraCalibration);

        Track.getTargetInfo(targetInformation);
        // The renderers are built inside queueEvent, which runs this code on the GL thread after
        // the method returns; targetInformation and isMapRecordMode are read from the fields at
        // that time.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Old entries are dropped before rebuilding, so a second surface creation replaces
                // the targets rather than adding to them.
                if (targetInformation != null) {
                    renderableLists.clear();
                }
                for(Common.TargetInformation information: targetInformation) {

                    // Chooses the shape: map targets, and every target while in map record mode,
                    // become point clouds; CAD models use their mesh; BOX becomes a cuboid,
                    // CYLINDER a cylinder, and anything else a plane.
                    if (information.getType() == Common.TargetType.MAP.ordinal() || isMapRecordMode) {
                        SampleTarget target = new SampleTarget(Renderable.RenderType.Point, cameraCalibration, new double[]{1f, 1f, 1f});

                        target.setVertices(Track.getMapPoints(information.getName()));
                        renderableLists.put(information.getName(),target);
                    }
                    else {
                        if (information.getType() == Common.TargetType.CADMODEL.ordinal()) {
                            SampleTarget target = new SampleTarget(Renderable.RenderType.Model,cameraCalibration, new double[]{1f,1f,1f});

                            Common.CADModel cadModel = new Common.CADModel();
                            Track.getCADModel(cadModel, information.getName());
                            target.setModel(cadModel);

                            renderableLists.put(information.getName(),target);
                        }
                        else {
                            Renderable.RenderType tp = Renderable.RenderType.Plane;
                            if (information.getType() == Common.TargetType.BOX.ordinal())
                                tp = Renderable.RenderType.Cuboid;

                            if (information.getType() == Common.TargetType.CYLINDER.ordinal()) {
                                tp = Renderable.RenderType.Cylinder;
                            }

                            // These remaining shapes are scaled by the size of their bounding box;
                            // for example, min (-0.1, -0.05, 0) and max (0.1, 0.05, 0) give a
                            // scale of (0.2, 0.1, 0).
                            double[] max = information.getMax();
                            double[] min = information.getMin();
                            renderableLists.put(information.getName(),new SampleTarget(tp,cameraCalibration, new double[]{max[0]-min[0], max[1]-min[1], max[2]-min[2]}));
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The view is resized only when the preview's width/height ratio is below the screen's.
        // Its height is then raised and it is moved up by half the extra height, keeping it
        // centred. For example, a 720x1440 preview (0.5) in a 1080x1920 view (0.5625) measures
        // 1080x2160 and sets Y to -120.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int[] previewSize = Track.getPreviewSize();
        // Until the preview width is known, the size measured by super is kept.
        if (previewSize[0] == 0) {
            return;
        }
        float previewPortrait = (float) previewSize[0] / previewSize[1];
        float screenPortrait = (float) width / height;

        if (previewPortrait < screenPortrait) {
            float h = (float) height/(previewPortrait/screenPortrait);
            setMeasuredDimension(width,(int)h);
            setY((h-height)*-0.5f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs only for a changed layout anchored at the origin. In landscape, the view shifts up
        // by half of how far its bottom passes the screen height; otherwise it shifts left by half
        // of how far its right edge passes the screen width. For example, right 1200 on a screen
        // 1080 wide gives a translation X of -60, with integer division.
        if (changed && left == 0 && top == 0) {
            int rotation = getContext().getDisplay().getRotation();
            boolean isRotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            if (isRotated) {
                setTranslationY(-((bottom - metrics.heightPixels) / 2));
            } else {
                setTranslationX(-((right - metrics.widthPixels) / 2));
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        super.surfaceCreated(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        super.surfaceDestroyed(surfaceHolder);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // Alpha blending lets overlays show through, and culling front faces means only the back
        // faces of the shapes are drawn.
        gl10.glEnable(gl10.GL_BLEND);
        gl10.glBlendFunc(gl10.GL_SRC_ALPHA, gl10.GL_ONE_MINUS_SRC_ALPHA);

        gl10.glEnable(gl10.GL_CULL_FACE);
        gl10.glCullFace(gl10.GL_FRONT);

        // The calibration is read here and again in createTargets, so the targets are built with
        // the value current at surface creation.
        Track.getCameraCalibration(cameraCalibration);

        backgroundRenderer.initialize(Renderable.RenderType.Plane,true);
        backgroundRenderer.setOrthogonal();
        backgroundRenderer.setScale(1f,1f,1f);
        backgroundRenderer.setPosition(0f,0f,0f);

        createTargets();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        gl10.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        EGL14.eglGetCurrentContext();
        // The preview frame is drawn first so that the target overlays are blended on top of it.
        backgroundRenderer.render(Track.getPreviewSize(), Track.getMainFrameBuffer());

        Track.getTrackingResult(trackerResults);
        if (trackerResults != null) {
            for (Common.TrackerResult trackerResult : trackerResults) {
                // Each result is matched to its SampleTarget by target name; a result with no
                // built target, or not TRACKED, is not drawn, so a lost target simply disappears
                // from the frame.
                if (renderableLists.containsKey(trackerResult.mTargetName)) {
                    if (trackerResult.mStatus == Common.TrackingState.TRACKED) {
                        SampleTarget target = renderableLists.get(trackerResult.mTargetName);
                        if(target == null) {
                            return;
                        }
                        // In map record mode, the point cloud is reloaded only when Track reports
                        // a newer map version than the one already loaded.
                        if(isMapRecordMode) {
                            if(target.updateVersion(Track.getMapPointsVersion(trackerResult.mTargetName))) {
                                target.setVertices(Track.getMapPoints(trackerResult.mTargetName));
                            }
                        }
                        target.render(trackerResult);
                    }
                }
            }
        }
    }
}
