/*
 * Stand-in for libRSToolkit, the native side of com.beltador.Toolkit, which cannot be had here.
 * A small working replacement: it converts NV21 and YV12 frames to RGBA for real, with the BT.601
 * video-range formulas. Only the natives that Toolkit declares are here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FORMAT_NV21 0x00000011
#define FORMAT_YV12 0x32315659

struct toolkit {
    long frames; /* frames converted with this handle */
};

static unsigned char clamp(int value) {
    return value < 0 ? 0 : value > 255 ? 255 : (unsigned char) value;
}

JNIEXPORT jlong JNICALL Java_com_beltador_Toolkit_createNative(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct toolkit));
}

JNIEXPORT void JNICALL Java_com_beltador_Toolkit_destroyNative(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT void JNICALL Java_com_beltador_Toolkit_nativeYuvToRgb(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray yuvArray, jbyteArray rgbArray, jint width, jint height, jint format) {
    unsigned char *yuv = (unsigned char *) (*env)->GetByteArrayElements(env, yuvArray, NULL);
    unsigned char *rgb = (unsigned char *) (*env)->GetByteArrayElements(env, rgbArray, NULL);
    int frame = width * height;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int u, v;
            if (format == FORMAT_YV12) {
                /* the Y plane, then the V plane, then the U plane, each a quarter of it */
                int chroma = (y / 2) * (width / 2) + x / 2;
                v = yuv[frame + chroma];
                u = yuv[frame + frame / 4 + chroma];
            } else {
                /* NV21: the Y plane, then V and U interleaved at half resolution */
                int chroma = frame + (y / 2) * width + (x / 2) * 2;
                v = yuv[chroma];
                u = yuv[chroma + 1];
            }
            int c = 298 * (yuv[y * width + x] - 16), d = u - 128, e = v - 128;
            unsigned char *out = rgb + 4 * (y * width + x);
            out[0] = clamp((c + 409 * e + 128) >> 8);
            out[1] = clamp((c - 100 * d - 208 * e + 128) >> 8);
            out[2] = clamp((c + 516 * d + 128) >> 8);
            out[3] = 255;
        }
    }
    if (handle) ((struct toolkit *) (intptr_t) handle)->frames++;
    (*env)->ReleaseByteArrayElements(env, rgbArray, (jbyte *) rgb, 0);
    (*env)->ReleaseByteArrayElements(env, yuvArray, (jbyte *) yuv, JNI_ABORT);
}
