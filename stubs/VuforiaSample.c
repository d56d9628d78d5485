/*
 * Stand-in for the app's native AR library (libVuforiaSample): on a device it drives the AR engine,
 * the camera and the GL renderer. Here it keeps the camera's state, renders nothing, and "sees" the
 * picture that the Java system property camera.target names as name|url|width|height (unset or
 * empty: no picture in view). It publishes its state as the system properties camera.state
 * (started, stopped, deinit), camera.torch (on, off) and camera.focus (auto, restored).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define IMAGE_TARGET_ID 0
#define MODEL_TARGET_ID 1
#define MAX_SEEN 64
#define MAX_NAME 256

static int started = 0;
static char in_view[MAX_NAME] = "";
static char seen[MAX_SEEN][MAX_NAME];
static int seen_count = 0;

static void publish(JNIEnv *env, const char *key, const char *value) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, key),
                                   (*env)->NewStringUTF(env, value));
}

static void camera(JNIEnv *env, const char *key, const char *value) {
    printf("VuforiaSample stand-in: %s %s\n", key, value);
    fflush(stdout);
    publish(env, key, value);
}

JNIEXPORT jint JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_00024Companion_getImageTargetId(JNIEnv *env, jobject thiz) {
    return IMAGE_TARGET_ID;
}

JNIEXPORT jint JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_00024Companion_getModelTargetId(JNIEnv *env, jobject thiz) {
    return MODEL_TARGET_ID;
}

JNIEXPORT void JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_initAR(JNIEnv *env, jobject thiz, jobject activity,
                                                              jobject assets, jint target) {
    jclass cls = (*env)->GetObjectClass(env, activity);
    if (target == IMAGE_TARGET_ID || target == MODEL_TARGET_ID) {
        (*env)->CallVoidMethod(env, activity, (*env)->GetMethodID(env, cls, "initDone", "()V"));
    } else {
        char message[64];
        snprintf(message, sizeof message, "Unknown target %d", (int) target);
        (*env)->CallVoidMethod(env, activity,
                               (*env)->GetMethodID(env, cls, "presentError", "(Ljava/lang/String;)V"),
                               (*env)->NewStringUTF(env, message));
    }
}

JNIEXPORT jboolean JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_startAR(JNIEnv *env, jobject thiz) {
    started = 1;
    publish(env, "camera.state", "started");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_stopAR(JNIEnv *env, jobject thiz) {
    started = 0;
    in_view[0] = '\0';
    publish(env, "camera.state", "stopped");
}

JNIEXPORT void JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_deinitAR(JNIEnv *env, jobject thiz) {
    started = 0;
    publish(env, "camera.state", "deinit");
}

JNIEXPORT jboolean JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_configureRendering(JNIEnv *env, jobject thiz, jint width,
                                                                          jint height, jint orientation,
                                                                          jint rotation) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_initRendering(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_deinitRendering(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_startFlash(JNIEnv *env, jobject thiz) {
    camera(env, "camera.torch", "on");
}

JNIEXPORT void JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_stopFlash(JNIEnv *env, jobject thiz) {
    camera(env, "camera.torch", "off");
}

JNIEXPORT void JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_cameraPerformAutoFocus(JNIEnv *env, jobject thiz) {
    camera(env, "camera.focus", "auto");
}

JNIEXPORT void JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_cameraRestoreAutoFocus(JNIEnv *env, jobject thiz) {
    camera(env, "camera.focus", "restored");
}

/* Remembers a name; returns 1 when it was seen before. */
static int seen_before(const char *name) {
    for (int i = 0; i < seen_count; i++) {
        if (strcmp(seen[i], name) == 0) return 1;
    }
    if (seen_count < MAX_SEEN) strcpy(seen[seen_count++], name);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_vuforia_engine_native_1sample_VuforiaActivity_renderAliveFrame(JNIEnv *env, jobject thiz, jint videoWidth,
                                                                        jint videoHeight, jint texture,
                                                                        jfloat targetWidth, jfloat targetHeight,
                                                                        jboolean isPlay) {
    if (!started) return 0;

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "camera.target"));
    char target[1024] = "";
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(target, sizeof target, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }

    char *name = target;
    char *url = strchr(name, '|');
    char *width = url ? strchr(url + 1, '|') : NULL;
    char *height = width ? strchr(width + 1, '|') : NULL;
    if (height == NULL || url == name || strlen(name) >= MAX_NAME) {
        in_view[0] = '\0';
        return 1;
    }
    *url++ = '\0';
    *width++ = '\0';
    *height++ = '\0';

    if (strcmp(in_view, name) != 0) {
        strcpy(in_view, name);
        jclass cls = (*env)->GetObjectClass(env, thiz);
        jstring jname = (*env)->NewStringUTF(env, name);
        if (!seen_before(name)) {
            jmethodID setVideo = (*env)->GetStaticMethodID(env, cls, "setVideo",
                                                           "(Ljava/lang/String;Ljava/lang/String;)V");
            (*env)->CallStaticVoidMethod(env, cls, setVideo, (*env)->NewStringUTF(env, url), jname);
            if ((*env)->ExceptionCheck(env)) return 1;
        }
        jmethodID setVideoLocal = (*env)->GetStaticMethodID(env, cls, "setVideoLocal", "(Ljava/lang/String;FF)V");
        (*env)->CallStaticVoidMethod(env, cls, setVideoLocal, jname, (jfloat) atof(width), (jfloat) atof(height));
        if ((*env)->ExceptionCheck(env)) return 1;
    }
    return isPlay ? 2 : 1;
}
