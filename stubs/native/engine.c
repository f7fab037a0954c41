/*
 * Stand-in for the game's native engine, libNGTD.so: the engine itself is not rebuilt. It implements
 * the callbacks TDActivity declares native and prints each one it receives.
 */
#include <jni.h>
#include <stdio.h>

static void received(const char *name)
{
	printf("engine: %s\n", name);
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_solriren_NGTD_TDActivity_OnLoginSuccess(JNIEnv *env, jobject self, jstring userId, jstring sessionId)
{
	received("OnLoginSuccess");
}

JNIEXPORT void JNICALL Java_com_solriren_NGTD_TDActivity_OnLoginFail(JNIEnv *env, jobject self)
{
	received("OnLoginFail");
}

JNIEXPORT void JNICALL Java_com_solriren_NGTD_TDActivity_OnPaySuccess(JNIEnv *env, jobject self)
{
	received("OnPaySuccess");
}

JNIEXPORT void JNICALL Java_com_solriren_NGTD_TDActivity_OnPayCancel(JNIEnv *env, jobject self)
{
	received("OnPayCancel");
}

JNIEXPORT void JNICALL Java_com_solriren_NGTD_TDActivity_OnPayFail(JNIEnv *env, jobject self)
{
	received("OnPayFail");
}
