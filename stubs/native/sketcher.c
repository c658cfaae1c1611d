/*
 * Stand-in for the app's native library "sketcher" (libsketcher.so) behind
 * tech.valnodor.huawei.draw.gpu.CVJNINative. The paper tracking engine is not rebuilt:
 * processing and detection calls find nothing (0, false, empty lists and arrays), GL read-back
 * calls read nothing, and the sketch conversions hand the picture on unchanged. getA..getG, the
 * strings that the library hides, are empty here.
 *
 * Mats arrive as addresses of OpenCV cv::Mat objects of the served OpenCV 3.4.2 Java build. They
 * are copied through that build's own static natives (org.opencv.core.Mat.n_copyTo and kin),
 * called back through JNI, so this library does not link OpenCV and makes no second Java Mat
 * around an address (which would free the cv::Mat when collected).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE(name) Java_tech_valnodor_huawei_draw_gpu_CVJNINative_##name

/* Picture named by sketchInit, which sketchify hands on */
static char *sketch_picture = NULL;

static jobject new_list(JNIEnv *env) {
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, list, (*env)->GetMethodID(env, list, "<init>", "()V"));
}

static void copy_mat(JNIEnv *env, jlong src, jlong dst) {
    jclass mat = (*env)->FindClass(env, "org/opencv/core/Mat");
    jmethodID copy_to = (*env)->GetStaticMethodID(env, mat, "n_copyTo", "(JJ)V");
    (*env)->CallStaticVoidMethod(env, mat, copy_to, src, dst);
}

/* The device library comes linked with OpenCV, whose natives are then there from the first load:
 * load the served build's natives the same way. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass loader = (*env)->FindClass(env, "org/opencv/android/OpenCVLoader");
    if (loader != NULL) {
        (*env)->CallStaticBooleanMethod(env, loader, (*env)->GetStaticMethodID(env, loader, "initDebug", "()Z"));
    }
    (*env)->ExceptionClear(env);
    return JNI_VERSION_1_6;
}

/* Tracking engine: finds nothing */

JNIEXPORT void JNICALL NATIVE(initCore)(JNIEnv *env, jclass cls, jint w, jint h, jint pass,
        jint homography, jint repeater, jint recentMedian, jint reverseMedian, jint crosses,
        jint foundCrosses, jint foundCrossesLocal) {
}

JNIEXPORT void JNICALL NATIVE(initCoreCrosses)(JNIEnv *env, jclass cls, jint w, jint h, jint pass,
        jint reverseMedian, jint recentMedian, jint crosses, jint homographyXXS,
        jint homographyXXSReverse, jint foundCrosses) {
}

JNIEXPORT jlong JNICALL NATIVE(processCore)(JNIEnv *env, jclass cls, jobject anchor,
        jobject anchorXXS, jobject page, jobject pageXXS, jobject crosses) {
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(processCoreCrosses)(JNIEnv *env, jclass cls, jobject anchor,
        jobject page, jobject image) {
    return 0;
}

JNIEXPORT void JNICALL NATIVE(teardownCore)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL NATIVE(updateSketchPosition)(JNIEnv *env, jclass cls, jfloat scale,
        jdouble angle, jdouble x, jdouble y) {
}

JNIEXPORT void JNICALL NATIVE(updateSketchSize)(JNIEnv *env, jclass cls, jint width, jint height) {
}

JNIEXPORT jint JNICALL NATIVE(getFlagCount)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jfloatArray JNICALL NATIVE(getAnchorsHint)(JNIEnv *env, jclass cls) {
    return (*env)->NewFloatArray(env, 0);
}

JNIEXPORT jfloatArray JNICALL NATIVE(getDrawingBorders)(JNIEnv *env, jclass cls) {
    return (*env)->NewFloatArray(env, 0);
}

JNIEXPORT jobject JNICALL NATIVE(getARCorePoints)(JNIEnv *env, jclass cls) {
    return new_list(env);
}

JNIEXPORT jobject JNICALL NATIVE(putARCorePoints)(JNIEnv *env, jclass cls, jobject screen,
        jobject world) {
    return new_list(env);
}

JNIEXPORT void JNICALL NATIVE(setScreenOrientation)(JNIEnv *env, jclass cls, jint rotation) {
}

JNIEXPORT jboolean JNICALL NATIVE(isRequestedFrameForFrameRGB)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL NATIVE(isRequestedFrameForCrossesMask)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL NATIVE(isRequestedFrameForPageDetector)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

/* Blur taps for the shaders: none */
JNIEXPORT jint JNICALL NATIVE(getGaussianHalfSubsampled)(JNIEnv *env, jclass cls, jint radius,
        jint kernelSize, jobject weights, jobject offsets) {
    return 0;
}

/* GL read-back: reads nothing */

JNIEXPORT void JNICALL NATIVE(glReadPixelsPBO)(JNIEnv *env, jclass cls, jint x, jint y,
        jint width, jint height, jint format, jint pbo) {
}

JNIEXPORT void JNICALL NATIVE(glReadPixelsPBOOld)(JNIEnv *env, jclass cls, jint x, jint y,
        jint width, jint height, jint format, jint type, jint offset) {
}

/* Sketch conversions: the picture is handed on unchanged */

JNIEXPORT void JNICALL NATIVE(convertSketch)(JNIEnv *env, jclass cls, jlong src, jlong dst) {
    copy_mat(env, src, dst);
}

/* Step N of a lesson from steps N-1 and N: step N's picture */
JNIEXPORT void JNICALL NATIVE(convertCompareSketch)(JNIEnv *env, jclass cls, jlong previous,
        jlong current, jlong dst) {
    copy_mat(env, current, dst);
}

/* The photo editor: keeps the photo's path (the other files are the sketch models) */
JNIEXPORT void JNICALL NATIVE(sketchInit)(JNIEnv *env, jclass cls, jstring picture, jstring dark,
        jstring medium, jstring light, jstring temp) {
    const char *path = (*env)->GetStringUTFChars(env, picture, NULL);
    free(sketch_picture);
    sketch_picture = strdup(path);
    (*env)->ReleaseStringUTFChars(env, picture, path);
}

/* Fills the Mat with the photo of sketchInit, as RGBA, whatever the thresholds */
JNIEXPORT void JNICALL NATIVE(sketchify)(JNIEnv *env, jclass cls, jlong dst, jdouble linesThresh,
        jdouble fillThresh, jboolean fill) {
    if (sketch_picture == NULL) {
        return;
    }
    jclass mat = (*env)->FindClass(env, "org/opencv/core/Mat");
    jclass codecs = (*env)->FindClass(env, "org/opencv/imgcodecs/Imgcodecs");
    jclass imgproc = (*env)->FindClass(env, "org/opencv/imgproc/Imgproc");
    jmethodID imread = (*env)->GetStaticMethodID(env, codecs, "imread_0", "(Ljava/lang/String;I)J");
    jmethodID empty = (*env)->GetStaticMethodID(env, mat, "n_empty", "(J)Z");
    jmethodID delete = (*env)->GetStaticMethodID(env, mat, "n_delete", "(J)V");
    jmethodID cvt_color = (*env)->GetStaticMethodID(env, imgproc, "cvtColor_1", "(JJI)V");
    const jint IMREAD_COLOR = 1, COLOR_BGR2RGBA = 2;

    jlong picture = (*env)->CallStaticLongMethod(env, codecs, imread,
                                                  (*env)->NewStringUTF(env, sketch_picture), IMREAD_COLOR);
    if ((*env)->ExceptionCheck(env) || picture == 0) {
        return;
    }
    if (!(*env)->CallStaticBooleanMethod(env, mat, empty, picture)) {
        (*env)->CallStaticVoidMethod(env, imgproc, cvt_color, picture, dst, COLOR_BGR2RGBA);
    }
    /* the picture is freed with a failed conversion's exception put aside, then thrown on */
    jthrowable failed = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    (*env)->CallStaticVoidMethod(env, mat, delete, picture);
    if (failed != NULL) {
        (*env)->Throw(env, failed);
    }
}

/* Strings the library hides: none here */

JNIEXPORT jstring JNICALL NATIVE(getA)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL NATIVE(getB)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL NATIVE(getC)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL NATIVE(getD)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL NATIVE(getE)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL NATIVE(getF)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL NATIVE(getG)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
