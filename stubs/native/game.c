/* Stand-in for the native game (libgame.so): implements the native methods the Java side
 * declares. Each call is logged through android.util.Log under the tag "engine"; the getters
 * return plain text. */
#include <jni.h>
#include <stdio.h>

static void engine_log(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, message));
}

static void log_string(JNIEnv *env, const char *name, jstring value)
{
    char message[512];
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(message, sizeof message, "%s(%s)", name, text ? text : "null");
    if (text)
        (*env)->ReleaseStringUTFChars(env, value, text);
    engine_log(env, message);
}

static jstring answer(JNIEnv *env, const char *name, const char *text)
{
    engine_log(env, name);
    return (*env)->NewStringUTF(env, text);
}

#define FMO2(name) Java_com_velteno_feedmeoil2_fmo2_##name

JNIEXPORT void JNICALL FMO2(reportGPState)(JNIEnv *env, jclass cls, jint state)
{
    char message[64];
    snprintf(message, sizeof message, "reportGPState(%d)", state);
    engine_log(env, message);
}

JNIEXPORT void JNICALL FMO2(onPurchaseEnded)(JNIEnv *env, jclass cls, jboolean ok, jboolean abort, jstring purchase)
{
    char name[64];
    snprintf(name, sizeof name, "onPurchaseEnded(%s, %s", ok ? "true" : "false", abort ? "true" : "false");
    const char *text = (*env)->GetStringUTFChars(env, purchase, NULL);
    char message[512];
    snprintf(message, sizeof message, "%s, %s)", name, text);
    (*env)->ReleaseStringUTFChars(env, purchase, text);
    engine_log(env, message);
}

JNIEXPORT jstring JNICALL FMO2(getLoginTitle)(JNIEnv *env, jclass cls) { return answer(env, "getLoginTitle()", "Sign in"); }
JNIEXPORT jstring JNICALL FMO2(getLoginOk)(JNIEnv *env, jclass cls) { return answer(env, "getLoginOk()", "Sign in"); }
JNIEXPORT jstring JNICALL FMO2(getLoginMessage)(JNIEnv *env, jclass cls) { return answer(env, "getLoginMessage()", "Sign in to keep your achievements."); }
JNIEXPORT jstring JNICALL FMO2(getLoginCancel)(JNIEnv *env, jclass cls) { return answer(env, "getLoginCancel()", "Not now"); }
JNIEXPORT jstring JNICALL FMO2(getOkMessage)(JNIEnv *env, jclass cls) { return answer(env, "getOkMessage()", "OK"); }
JNIEXPORT jstring JNICALL FMO2(getNoInternetConnectionMessage)(JNIEnv *env, jclass cls) { return answer(env, "getNoInternetConnectionMessage()", "No internet connection."); }
JNIEXPORT jstring JNICALL FMO2(getFirstAchievementMessage)(JNIEnv *env, jclass cls) { return answer(env, "getFirstAchievementMessage()", "Your first achievement! Sign in to keep it."); }

JNIEXPORT void JNICALL FMO2(onGPPopUpShown)(JNIEnv *env, jclass cls) { engine_log(env, "onGPPopUpShown()"); }
JNIEXPORT void JNICALL FMO2(onExitNative)(JNIEnv *env, jclass cls) { engine_log(env, "onExitNative()"); }
JNIEXPORT void JNICALL FMO2(ageVerificationCriteriaMet)(JNIEnv *env, jobject self) { engine_log(env, "ageVerificationCriteriaMet()"); }
JNIEXPORT void JNICALL FMO2(ageVerificationCriteriaNotMet)(JNIEnv *env, jobject self) { engine_log(env, "ageVerificationCriteriaNotMet()"); }

JNIEXPORT void JNICALL FMO2(giftUserHints)(JNIEnv *env, jclass cls, jint hints)
{
    char message[64];
    snprintf(message, sizeof message, "giftUserHints(%d)", hints);
    engine_log(env, message);
}

JNIEXPORT void JNICALL FMO2(onAchievementUpdatedJNI)(JNIEnv *env, jclass cls, jstring id, jfloat progress, jboolean unlocked)
{
    log_string(env, "onAchievementUpdatedJNI", id);
}

JNIEXPORT void JNICALL Java_com_velteno_feedmeoil2_BuildSettings_setPackageNameJNI(JNIEnv *env, jclass cls, jstring name)
{
    log_string(env, "setPackageNameJNI", name);
}

JNIEXPORT void JNICALL Java_com_velteno_feedmeoil2_SBVideoPlayer_notifyVideoPlaybackEnd(JNIEnv *env, jclass cls)
{
    engine_log(env, "notifyVideoPlaybackEnd()");
}
