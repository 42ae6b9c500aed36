/*
 * Stand-in for the hotspot engine's native library (libixvirio-jni), a vendor's login and
 * registration engine that can't be had. It holds only the natives of com.ixvirio.hotspot.Hotspot
 * that run without a handle. nativeHotspotInit refuses every licence key: it returns handle 0,
 * so Hotspot's constructor throws IllegalStateException and the engine goes no further.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char log_name[256] = "hotspot";

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotInit(JNIEnv *env,
        jobject self, jstring licenseKey, jstring preferencesPath, jstring deviceId, jint state,
        jobjectArray keys, jobjectArray values, jobject androidContext, jstring locale,
        jstring librarySettings)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotFinalize(JNIEnv *env,
        jobject self, jint handle)
{
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotSetLogFileName(JNIEnv *env,
        jclass cls, jstring name)
{
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(log_name, sizeof(log_name), "%s", s);
    (*env)->ReleaseStringUTFChars(env, name, s);
}

/* The native log goes to standard error, each line led by the log file's name. */
JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_Hotspot_nativeHotspotLog(JNIEnv *env,
        jclass cls, jstring msg)
{
    const char *s = (*env)->GetStringUTFChars(env, msg, NULL);
    fprintf(stderr, "[%s] %s\n", log_name, s);
    (*env)->ReleaseStringUTFChars(env, msg, s);
}
