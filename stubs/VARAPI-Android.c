/*
 * Stand-in for libVARAPI-Android, the SDK maker's closed tracking engine, which cannot be had here.
 * It lets the project's code run: it loads the target files (one line "TYPE minX minY minZ maxX
 * maxY maxZ", a map adding one "x y z" line per point), counts frames from the camera buffer or an
 * image sequence, and reports every loaded target TRACKED in a processed frame with a plain pose
 * (no rotation, half a metre straight ahead). It does no image processing. Its licence check
 * always refuses. Only the natives that the project's code calls are here.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define TARGET_TYPE "com/beltador/Common$TargetType"
#define TRACKING_STATE "com/beltador/Common$TrackingState"
#define TYPE_MAP 4
#define TRACKED 1
#define NOT_TRACKED 0

/* the names of Common.TargetType, in its order */
static const char *TYPE_NAMES[] = {"UNDEFINED", "IMAGE", "QRCODE", "CADMODEL", "MAP", "PLANE", "BOX", "CYLINDER"};

struct target {
    char name[256];
    int type;
    double min[3], max[3];
    double *points; /* x, y, z each */
    int pointCount;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char log_[65536];
static char dataPath[4096];
static struct target *targets;
static int targetCount;
static int initialized;
static jobject cameraBuffer;
static int cameraWidth, cameraHeight;
static char **sequence;
static int sequenceCount, sequenceNext;
static long frameId = -1;
static int mapEnabled, mapVersion;
static char mapName[256], mapFolder[4096];
static double *mapPoints;
static int mapPointCount;
static jint resolution[2];
static jdouble focalLength[2], principalPoint[2], distortion[5];
static int recording;

static void logLine(const char *format, ...) {
    size_t used = strlen(log_);
    va_list args;
    va_start(args, format);
    vsnprintf(log_ + used, sizeof log_ - used, format, args);
    va_end(args);
    strncat(log_, "\n", sizeof log_ - strlen(log_) - 1);
}

static struct target *findTarget(const char *name) {
    for (int i = 0; i < targetCount; i++)
        if (strcmp(targets[i].name, name) == 0) return &targets[i];
    return NULL;
}

static int isMap(const char *name) {
    return mapEnabled && strcmp(mapName, name) == 0;
}

static jobject enumValue(JNIEnv *env, const char *className, int ordinal) {
    char signature[128];
    jclass cls = (*env)->FindClass(env, className);
    snprintf(signature, sizeof signature, "()[L%s;", className);
    jobjectArray values = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "values", signature), NULL);
    return (*env)->GetObjectArrayElement(env, values, ordinal);
}

static jobject getObject(JNIEnv *env, jobject object, const char *field, const char *signature) {
    jclass cls = (*env)->GetObjectClass(env, object);
    return (*env)->GetObjectField(env, object, (*env)->GetFieldID(env, cls, field, signature));
}

static void setObject(JNIEnv *env, jobject object, const char *field, const char *signature, jobject value) {
    jclass cls = (*env)->GetObjectClass(env, object);
    (*env)->SetObjectField(env, object, (*env)->GetFieldID(env, cls, field, signature), value);
}

static void setDoubles(JNIEnv *env, jobject object, const char *names, const double *values) {
    jclass cls = (*env)->GetObjectClass(env, object);
    for (int i = 0; names[i]; i++) {
        char name[2] = {names[i], 0};
        (*env)->SetDoubleField(env, object, (*env)->GetFieldID(env, cls, name, "D"), values[i]);
    }
}

/* sets x, y, ... of the Common.Vec2, Vec3 or Vec4 in the vertex's field */
static void setVector(JNIEnv *env, jobject vertex, const char *field, const char *className, const char *names, const double *values) {
    char signature[64];
    snprintf(signature, sizeof signature, "L%s;", className);
    setDoubles(env, getObject(env, vertex, field, signature), names, values);
}

static jstring stringField(JNIEnv *env, jobject object, const char *field) {
    return (jstring) getObject(env, object, field, "Ljava/lang/String;");
}

static int loadTarget(const char *name, struct target *target) {
    char path[4400], type[32];
    snprintf(path, sizeof path, "%s/%s.track", dataPath, name);
    FILE *file = fopen(path, "r");
    if (!file) {
        logLine("setTargetNames: no file %s", path);
        return 0;
    }
    memset(target, 0, sizeof *target);
    snprintf(target->name, sizeof target->name, "%s", name);
    int read = fscanf(file, "%31s %lf %lf %lf %lf %lf %lf", type, &target->min[0], &target->min[1], &target->min[2],
                      &target->max[0], &target->max[1], &target->max[2]);
    for (int i = 0; i < 8; i++)
        if (strcmp(type, TYPE_NAMES[i]) == 0) target->type = i;
    double point[3];
    while (read == 7 && fscanf(file, "%lf %lf %lf", &point[0], &point[1], &point[2]) == 3) {
        target->points = realloc(target->points, sizeof(double) * 3 * (target->pointCount + 1));
        memcpy(target->points + 3 * target->pointCount++, point, sizeof point);
    }
    fclose(file);
    if (read != 7 || target->type == 0) {
        logLine("setTargetNames: %s is not a target file", path);
        free(target->points);
        return 0;
    }
    return 1;
}

static void forgetTargets(void) {
    for (int i = 0; i < targetCount; i++) free(targets[i].points);
    free(targets);
    targets = NULL;
    targetCount = 0;
}

/* the corners of the loaded targets' extents become the map's points; the version counts changes */
static void updateMap(void) {
    int count = targetCount * 8;
    double *points = malloc(sizeof(double) * 3 * (count ? count : 1));
    for (int t = 0; t < targetCount; t++)
        for (int corner = 0; corner < 8; corner++)
            for (int axis = 0; axis < 3; axis++)
                points[3 * (t * 8 + corner) + axis] = (corner >> axis & 1) ? targets[t].max[axis] : targets[t].min[axis];
    if (count != mapPointCount || memcmp(points, mapPoints, sizeof(double) * 3 * count) != 0) {
        free(mapPoints);
        mapPoints = points;
        mapPointCount = count;
        mapVersion++;
    } else {
        free(points);
    }
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_setLicenseKey(JNIEnv *env, jclass cls, jstring key) {
    pthread_mutex_lock(&lock);
    logLine("setLicenseKey: refused, this is the stand-in of the licence server");
    pthread_mutex_unlock(&lock);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_setTargetDataPath(JNIEnv *env, jclass cls, jstring path) {
    struct stat info;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    snprintf(dataPath, sizeof dataPath, "%s", chars);
    int exists = stat(dataPath, &info) == 0 && S_ISDIR(info.st_mode);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return exists;
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_setTargetNames(JNIEnv *env, jclass cls, jobjectArray names) {
    pthread_mutex_lock(&lock);
    forgetTargets();
    int count = names ? (*env)->GetArrayLength(env, names) : 0;
    targets = calloc(count ? count : 1, sizeof(struct target));
    for (int i = 0; i < count; i++) {
        jstring name = (*env)->GetObjectArrayElement(env, names, i);
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        targetCount += loadTarget(chars, &targets[targetCount]);
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
    int all = names && targetCount == count;
    pthread_mutex_unlock(&lock);
    return all;
}

JNIEXPORT void JNICALL Java_com_beltador_Track_getTargetInfo(JNIEnv *env, jclass cls, jobjectArray infos) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < (*env)->GetArrayLength(env, infos); i++) {
        jobject info = (*env)->GetObjectArrayElement(env, infos, i);
        jstring name = stringField(env, info, "mTargetName");
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        struct target *target = findTarget(chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
        if (!target) continue;
        jclass infoClass = (*env)->GetObjectClass(env, info);
        setObject(env, info, "mType", "L" TARGET_TYPE ";", enumValue(env, TARGET_TYPE, target->type));
        (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, infoClass, "setMin", "(DDD)V"),
                               target->min[0], target->min[1], target->min[2]);
        (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, infoClass, "setMax", "(DDD)V"),
                               target->max[0], target->max[1], target->max[2]);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_beltador_Track_getFrameworkVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in of the tracking framework (no tracking engine)");
}

JNIEXPORT jint JNICALL Java_com_beltador_Track_getMapPointsVersion(JNIEnv *env, jclass cls, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    struct target *target = findTarget(chars);
    int version = isMap(chars) ? mapVersion : target && target->pointCount ? 1 : 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return version;
}

JNIEXPORT jobjectArray JNICALL Java_com_beltador_Track_getMapPoints(JNIEnv *env, jclass cls, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    jclass vec3 = (*env)->FindClass(env, "com/beltador/Common$Vec3");
    jmethodID create = (*env)->GetMethodID(env, vec3, "<init>", "()V");
    pthread_mutex_lock(&lock);
    struct target *target = findTarget(chars);
    double *points = isMap(chars) ? mapPoints : target ? target->points : NULL;
    int count = isMap(chars) ? mapPointCount : target ? target->pointCount : 0;
    jobjectArray result = (*env)->NewObjectArray(env, count, vec3, NULL);
    for (int i = 0; i < count; i++) {
        jobject point = (*env)->NewObject(env, vec3, create);
        setDoubles(env, point, "xyz", points + 3 * i);
        (*env)->SetObjectArrayElement(env, result, i, point);
        (*env)->DeleteLocalRef(env, point);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_enableMapTargetGeneration(JNIEnv *env, jclass cls, jboolean enable,
        jstring name, jstring folder) {
    const char *nameChars = (*env)->GetStringUTFChars(env, name, NULL);
    const char *folderChars = (*env)->GetStringUTFChars(env, folder, NULL);
    pthread_mutex_lock(&lock);
    mapEnabled = enable;
    snprintf(mapName, sizeof mapName, "%s", nameChars);
    snprintf(mapFolder, sizeof mapFolder, "%s", folderChars);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, nameChars);
    (*env)->ReleaseStringUTFChars(env, folder, folderChars);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_saveMapTarget(JNIEnv *env, jclass cls) {
    char path[4400];
    pthread_mutex_lock(&lock);
    if (!mapEnabled || mapPointCount == 0) {
        logLine("saveMapTarget: no map with points is being made");
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    double min[3], max[3];
    for (int axis = 0; axis < 3; axis++) {
        min[axis] = max[axis] = mapPoints[axis];
        for (int i = 1; i < mapPointCount; i++) {
            double value = mapPoints[3 * i + axis];
            if (value < min[axis]) min[axis] = value;
            if (value > max[axis]) max[axis] = value;
        }
    }
    snprintf(path, sizeof path, "%s/%s.track", mapFolder, mapName);
    FILE *file = fopen(path, "w");
    if (file) {
        fprintf(file, "MAP %g %g %g %g %g %g\n", min[0], min[1], min[2], max[0], max[1], max[2]);
        for (int i = 0; i < mapPointCount; i++)
            fprintf(file, "%g %g %g\n", mapPoints[3 * i], mapPoints[3 * i + 1], mapPoints[3 * i + 2]);
        fclose(file);
    } else {
        logLine("saveMapTarget: could not write %s", path);
    }
    pthread_mutex_unlock(&lock);
    return file != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_initializeFramework(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    initialized = targetCount > 0;
    if (!initialized) logLine("initializeFramework: no target is loaded");
    pthread_mutex_unlock(&lock);
    return initialized;
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_process(JNIEnv *env, jclass cls) {
    int processed = 0;
    pthread_mutex_lock(&lock);
    if (!initialized) {
        logLine("process: the framework is not initialised");
    } else if (sequenceCount > 0) {
        processed = sequenceNext < sequenceCount;
        if (processed) sequenceNext++;
    } else if (cameraBuffer) {
        processed = 1;
    } else {
        logLine("process: no frame source");
    }
    if (processed) {
        frameId++;
        if (mapEnabled && targetCount > 0) updateMap();
    }
    pthread_mutex_unlock(&lock);
    return processed;
}

JNIEXPORT void JNICALL Java_com_beltador_Track_getTrackingResult(JNIEnv *env, jclass cls, jobjectArray results) {
    static const double translation[3] = {0, 0, 0.5};
    static const double rotation[9] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    pthread_mutex_lock(&lock);
    for (int i = 0; i < (*env)->GetArrayLength(env, results); i++) {
        jobject result = (*env)->GetObjectArrayElement(env, results, i);
        jstring name = stringField(env, result, "mTargetName");
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        struct target *target = findTarget(chars);
        int type = target ? target->type : isMap(chars) ? TYPE_MAP : 0;
        int tracked = frameId >= 0 && (target || (isMap(chars) && targetCount > 0));
        (*env)->ReleaseStringUTFChars(env, name, chars);
        setObject(env, result, "mType", "L" TARGET_TYPE ";", enumValue(env, TARGET_TYPE, type));
        setObject(env, result, "mStatus", "L" TRACKING_STATE ";", enumValue(env, TRACKING_STATE, tracked ? TRACKED : NOT_TRACKED));
        if (!tracked) continue;
        jclass resultClass = (*env)->GetObjectClass(env, result);
        (*env)->SetLongField(env, result, (*env)->GetFieldID(env, resultClass, "mFrameID", "J"), frameId);
        (*env)->SetDoubleArrayRegion(env, getObject(env, result, "mTranslation", "[D"), 0, 3, translation);
        (*env)->SetDoubleArrayRegion(env, getObject(env, result, "mRotationMatrix", "[D"), 0, 9, rotation);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_setCameraCalibration(JNIEnv *env, jclass cls, jobject calibration) {
    pthread_mutex_lock(&lock);
    (*env)->GetIntArrayRegion(env, getObject(env, calibration, "mResolution", "[I"), 0, 2, resolution);
    (*env)->GetDoubleArrayRegion(env, getObject(env, calibration, "mFocalLength", "[D"), 0, 2, focalLength);
    (*env)->GetDoubleArrayRegion(env, getObject(env, calibration, "mPrincipalPoint", "[D"), 0, 2, principalPoint);
    (*env)->GetDoubleArrayRegion(env, getObject(env, calibration, "mDistortion", "[D"), 0, 5, distortion);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_beltador_Track_getCameraCalibration(JNIEnv *env, jclass cls, jobject calibration) {
    pthread_mutex_lock(&lock);
    (*env)->SetIntArrayRegion(env, getObject(env, calibration, "mResolution", "[I"), 0, 2, resolution);
    (*env)->SetDoubleArrayRegion(env, getObject(env, calibration, "mFocalLength", "[D"), 0, 2, focalLength);
    (*env)->SetDoubleArrayRegion(env, getObject(env, calibration, "mPrincipalPoint", "[D"), 0, 2, principalPoint);
    (*env)->SetDoubleArrayRegion(env, getObject(env, calibration, "mDistortion", "[D"), 0, 5, distortion);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_beltador_Track_dumpLog(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    fputs(log_, stderr);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_beltador_Track_setCameraBuffers(JNIEnv *env, jclass cls, jobject buffer, jint width, jint height) {
    pthread_mutex_lock(&lock);
    if (cameraBuffer) (*env)->DeleteGlobalRef(env, cameraBuffer);
    cameraBuffer = buffer ? (*env)->NewGlobalRef(env, buffer) : NULL;
    cameraWidth = width;
    cameraHeight = height;
    pthread_mutex_unlock(&lock);
}

static int byName(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

static void forgetSequence(void) {
    for (int i = 0; i < sequenceCount; i++) free(sequence[i]);
    free(sequence);
    sequence = NULL;
    sequenceCount = sequenceNext = 0;
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_setImageSequencePath(JNIEnv *env, jclass cls, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    forgetSequence();
    DIR *folder = opendir(chars);
    struct dirent *entry;
    char file[4400];
    struct stat info;
    while (folder && (entry = readdir(folder))) {
        snprintf(file, sizeof file, "%s/%s", chars, entry->d_name);
        if (stat(file, &info) != 0 || !S_ISREG(info.st_mode)) continue;
        sequence = realloc(sequence, sizeof(char *) * (sequenceCount + 1));
        sequence[sequenceCount++] = strdup(file);
    }
    if (folder) closedir(folder);
    qsort(sequence, sequenceCount, sizeof(char *), byName);
    if (sequenceCount == 0) logLine("setImageSequencePath: no frame in %s", chars);
    jboolean found = sequenceCount > 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return found;
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_startRecording(JNIEnv *env, jclass cls, jstring path, jboolean singleFiles) {
    recording = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_stopRecording(JNIEnv *env, jclass cls) {
    recording = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_beltador_Track_isRecording(JNIEnv *env, jclass cls) {
    return recording;
}

/* a box over the target's extent: 8 corners, each face two triangles that run clockwise seen from
 * outside, like the shapes of Renderable */
JNIEXPORT jboolean JNICALL Java_com_beltador_Track_getCADModel(JNIEnv *env, jclass cls, jobject model, jstring name) {
    static const int FACES[6][4] = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    struct target *target = findTarget(chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    if (!target) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    jclass vertexClass = (*env)->FindClass(env, "com/beltador/Common$Vertex");
    jobjectArray vertices = (*env)->NewObjectArray(env, 8, vertexClass, NULL);
    for (int corner = 0; corner < 8; corner++) {
        jobject vertex = (*env)->NewObject(env, vertexClass, (*env)->GetMethodID(env, vertexClass, "<init>", "()V"));
        double position[3], rgba[4] = {0, 0, 0, 1}, texPos[2], normal[3];
        for (int axis = 0; axis < 3; axis++) {
            int high = corner >> axis & 1;
            position[axis] = high ? target->max[axis] : target->min[axis];
            rgba[axis] = high ? 0.9 : 0.3;
            normal[axis] = high ? 0.57735 : -0.57735;
        }
        texPos[0] = corner & 1;
        texPos[1] = corner >> 1 & 1;
        setVector(env, vertex, "mPos", "com/beltador/Common$Vec3", "xyz", position);
        setVector(env, vertex, "mRGBA", "com/beltador/Common$Vec4", "xyzw", rgba);
        setVector(env, vertex, "mTexPos", "com/beltador/Common$Vec2", "xy", texPos);
        setVector(env, vertex, "mNormal", "com/beltador/Common$Vec3", "xyz", normal);
        (*env)->SetObjectArrayElement(env, vertices, corner, vertex);
    }
    jint indices[36];
    for (int face = 0; face < 6; face++) {
        const int *c = FACES[face];
        jint triangles[6] = {c[0], c[2], c[1], c[0], c[3], c[2]};
        memcpy(indices + 6 * face, triangles, sizeof triangles);
    }
    jintArray indexArray = (*env)->NewIntArray(env, 36);
    (*env)->SetIntArrayRegion(env, indexArray, 0, 36, indices);
    pthread_mutex_unlock(&lock);
    setObject(env, model, "mVertices", "[Lcom/beltador/Common$Vertex;", vertices);
    setObject(env, model, "mIndices", "[I", indexArray);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_beltador_Track_stop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    initialized = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_beltador_Track_clean(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    forgetTargets();
    if (cameraBuffer) (*env)->DeleteGlobalRef(env, cameraBuffer);
    cameraBuffer = NULL;
    cameraWidth = cameraHeight = 0;
    forgetSequence();
    free(mapPoints);
    mapPoints = NULL;
    mapPointCount = mapVersion = mapEnabled = 0;
    frameId = -1;
    pthread_mutex_unlock(&lock);
}
