/*
 * Stand-in for the native game engine (libSolution.so, libavs2-core.so, libafp-core.so), which
 * can't be had. The build compiles this file into all three libraries so that NativeLibLoader's
 * static block loads; only libSolution (built with -DSOLUTION) holds anything: the four in-app
 * billing callbacks of KonamiIabBaseNativeActivity, each passing the text of its arguments to
 * android.util.Log with the tag "Solution", so that a run reads what reached the engine.
 */
#ifdef SOLUTION
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *name, jobject result, jobject value)
{
	jclass objectClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, objectClass, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring resultText = (jstring)(*env)->CallStaticObjectMethod(env, objectClass, valueOf, result);
	jstring valueText = (jstring)(*env)->CallStaticObjectMethod(env, objectClass, valueOf, value);
	const char *r = (*env)->GetStringUTFChars(env, resultText, NULL);
	const char *v = (*env)->GetStringUTFChars(env, valueText, NULL);
	char message[8192];
	snprintf(message, sizeof(message), "%s %s %s", name, r, v);
	(*env)->ReleaseStringUTFChars(env, resultText, r);
	(*env)->ReleaseStringUTFChars(env, valueText, v);

	jclass logClass = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, logClass, i, (*env)->NewStringUTF(env, "Solution"), (*env)->NewStringUTF(env, message));
}

#define CALLBACK(name) \
	JNIEXPORT void JNICALL Java_jp_obririx_android_common_iab_KonamiIabBaseNativeActivity_##name( \
			JNIEnv *env, jobject self, jobject result, jobject value) \
	{ \
		report(env, #name, result, value); \
	}

CALLBACK(nativeOnBuyFinished)
CALLBACK(nativeOnGetInventoryFinished)
CALLBACK(nativeOnGetItemDetailsFinished)
CALLBACK(nativeOnConsumeFinished)
#endif
