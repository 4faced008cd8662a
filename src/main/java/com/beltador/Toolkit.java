/*
 * Converts YUV camera frames to RGB through a native converter whose handle is kept in one static
 * field.
 */
package com.beltador;

import android.graphics.ImageFormat;

public class Toolkit {
    /**
     * Created when the class loads. close sets it to 0, and the next yuvToRgb creates a new
     * handle, so conversion works again after close.
     */
    private static long nativeHandler = createNative();

    public static void yuvToRgb(byte[] YUV, byte[] RGB, int width , int height, YuvFormat format)
    {
        if (nativeHandler == 0) {
            nativeHandler = createNative();
        }
        nativeYuvToRgb(nativeHandler, YUV, RGB, width, height, format.getValue());
    }

    public static void close()
    {
        destroyNative(nativeHandler);
        nativeHandler = 0;
    }

    private static native long createNative();
    private static native void destroyNative(long nativeHandler);
    private static native void nativeYuvToRgb(long nativeHandler, byte[] YUV, byte[] RGB, int width , int height, int format);

    public enum YuvFormat {
        /**
         * getValue passes these Android ImageFormat codes to the native call as plain ints.
         */
        NV21(ImageFormat.NV21),
        YV12(ImageFormat.YV12);

        private final int value;
        YuvFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
