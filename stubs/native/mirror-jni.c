/*
 * Stand-in for the native mirror library libmirror-jni.so (screen and audio encode, decode and
 * streaming), loaded by com.xiaomi.mirrorcontrol.MirrorControl and MirrorControlTemperature. A
 * device-level piece: each native method accepts its arguments (the extra JNI arguments are not
 * declared and not read), a create call hands out a new distinct handle, and every other call
 * reports success, so the app's Java code runs past it.
 * Built by the pom with gcc against the JDK's JNI headers into target/native.
 */
#include <jni.h>

static jlong last_handle = 0;

static jlong next_handle(void) {
    return __atomic_add_fetch(&last_handle, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT jlong JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_createSourceMirror(JNIEnv *env, jobject self) { return next_handle(); }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_startSourceMirror(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_pauseSourceMirror(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_resumeSourceMirror(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_closeSourceMirror(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jlong JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_createSinkMirror(JNIEnv *env, jobject self) { return next_handle(); }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_startSinkMirror(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_stopSinkMirror(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_closeSinkMirror(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jint JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_sendHdrStatus(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_getMirrorFace(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_setDeviceInfo(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlong JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_createMirrorAudioSource(JNIEnv *env, jobject self) { return next_handle(); }
JNIEXPORT jlong JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_createMirrorAudioSink(JNIEnv *env, jobject self) { return next_handle(); }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_writeData(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_createNativeEncodeCodec(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_changeBitrateNativeEncodeCodec(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_requestIDRNativeEncodeCodec(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_stopNativeEncodeCodec(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_releaseNativeEncodeCodec(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_updateOutputSurface(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_writeDataWithDelayTime(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jlong JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_createMirrorOption(JNIEnv *env, jobject self) { return next_handle(); }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_setMirrorOption(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_setMirrorOptionString(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_setMirrorOptionByte(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_setMirrorOptionObject(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_setMirrorLogInfo(JNIEnv *env, jobject self) {  }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_closeMirrorOption(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_releaseMirrorLogInfo(JNIEnv *env, jobject self) {  }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_openMirrorLog(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_closeMirrorLog(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_startWithSurfaceNativeEncodeCodec(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControl_releaseVideoCodec(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jlong JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControlTemperature_start(JNIEnv *env, jobject self) { return next_handle(); }
JNIEXPORT void JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControlTemperature_stop(JNIEnv *env, jobject self) {  }
JNIEXPORT void JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControlTemperature_refreshTemperature(JNIEnv *env, jobject self) {  }
JNIEXPORT void JNICALL Java_com_xiaomi_mirrorcontrol_MirrorControlTemperature_refreshMirrorSourceInfo(JNIEnv *env, jobject self) {  }
