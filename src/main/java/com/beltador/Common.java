/*
 * Plain data holders that the tracking wrapper fills or reads: vectors, target bounds and flags,
 * per-target pose results, camera calibration values and mesh data. Fields start at zero, empty
 * arrays or UNDEFINED/NOT_TRACKED, so an object can be used before anything sets it. getType and
 * getStatus hand out enum fields as int ordinals, which ties callers to the order in which the
 * enum constants are declared.
 */
package com.beltador;

public class Common {

    public enum FrameworkState
    {
        NOT_STARTED,
        RUNNING,
        PAUSED,
        FINISHED
    }

    /**
     * getType returns the ordinal, so IMAGE reads as 1 and CYLINDER as 7; inserting or reordering
     * constants changes those numbers.
     */
    public enum TargetType
    {
        UNDEFINED,
        IMAGE,
        QRCODE,
        CADMODEL,
        MAP,
        PLANE,
        BOX,
        CYLINDER
    }


    /**
     * getStatus returns 0 for NOT_TRACKED and 1 for TRACKED.
     */
    public enum  TrackingState {
        NOT_TRACKED,
        TRACKED
    };

    public static class Vec2 {
        public double x = 0d;
        public double y = 0d;
    }

    public static class Vec3 {
        public double x = 0d;
        public double y = 0d;
        public double z = 0d;
    }

    public static class Vec4 {
        public double x = 0d;
        public double y = 0d;
        public double z = 0d;
        public double w = 0d;
    }

    /**
     * Axis-aligned bounds given by a minimum and a maximum corner; both start at the origin.
     */
    public static class Dimensions {
        Vec3 mMin = new Vec3();
        Vec3 mMax = new Vec3();
    }

    // Provides information about the target to the wrapper
    public static class TargetInformation {
        String mTargetName;
        TargetType mType = TargetType.UNDEFINED;
        Dimensions mDimensions = new Dimensions();
        boolean mIgnore = false;

        public TargetInformation(String name) {
            mTargetName = name;
        }

        public String getName() { return mTargetName; }
        public int getType()  { return mType.ordinal(); }
        /**
         * Each call builds a new three-element array, so changing the returned array leaves the
         * stored corner unchanged.
         */
        public double[] getMax() { return new double[]{ mDimensions.mMax.x, mDimensions.mMax.y, mDimensions.mMax.z }; }
        public double[] getMin() { return new double[]{ mDimensions.mMin.x, mDimensions.mMin.y, mDimensions.mMin.z }; }
        public void setMax(double pX, double pY, double pZ) { mDimensions.mMax.x = pX; mDimensions.mMax.y = pY; mDimensions.mMax.z = pZ; }
        public void setMin(double pX, double pY, double pZ) { mDimensions.mMin.x = pX; mDimensions.mMin.y = pY; mDimensions.mMin.z = pZ; }
        public void setIgnore(boolean state) { mIgnore = state;}
        public boolean getIgnore() { return mIgnore;}
    }

    // Tracker Result
    public static class TrackerResult {
        public String mTargetName;
        /**
         * Stays -1 until a frame number is written.
         */
        public long mFrameID = -1;
        public TargetType mType = TargetType.UNDEFINED;
        public TrackingState mStatus = TrackingState.NOT_TRACKED;
        public double[] mTranslation = new double[3];;
        /**
         * Nine entries hold a 3 by 3 rotation matrix, and mTranslation holds the matching x, y, z
         * offset.
         */
        public double[] mRotationMatrix = new double[9];

        public TrackerResult(String name) {
            mTargetName = name;
        }

        public int getType() {
            return mType.ordinal();
        }

        public int getStatus() {
            return mStatus.ordinal();
        }
    }

    public static class CameraCalibration {
        /**
         * The arrays are allocated at fixed sizes: two resolution values, two focal lengths, two
         * principal point coordinates and five distortion coefficients.
         */
        public int[] mResolution = new int[2];
        public double[] mFocalLength = new double[2];
        public double[] mPrincipalPoint = new double[2];
        public double[] mDistortion = new double[5];
    }

    // Mesh data structures

    // 3D Vertex
    public static class Vertex {
        public Vec3 mPos= new Vec3();
        public Vec4 mRGBA = new Vec4();
        public Vec2 mTexPos = new Vec2();
        public Vec3 mNormal = new Vec3();
    }

    // 3D Model
    public static class CADModel {
        /**
         * Both arrays start empty rather than null, so a model that was never filled can be
         * iterated without a null check.
         */
        public int[] mIndices = new int[0];
        public Vertex[] mVertices = new Vertex[0];
    }

}
