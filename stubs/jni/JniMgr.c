/*
 * Stand-in for the game's native library "JniMgr": each native method of com.wd.jni.JniMgr hands
 * its call to the static method of the same name and arguments on standin.GameHost.
 */
#include <jni.h>
#include <stdarg.h>

static void forward(JNIEnv *env, const char *name, const char *signature, ...)
{
	jclass host = (*env)->FindClass(env, "standin/GameHost");
	if (host == NULL)
		return;
	jmethodID method = (*env)->GetStaticMethodID(env, host, name, signature);
	if (method != NULL) {
		va_list args;
		va_start(args, signature);
		(*env)->CallStaticVoidMethodV(env, host, method, args);
		va_end(args);
	}
	(*env)->DeleteLocalRef(env, host);
}

#define FORWARD0(name) \
	JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_##name(JNIEnv *env, jclass mgr) \
	{ forward(env, #name, "()V"); }
#define FORWARD_INT(name) \
	JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_##name(JNIEnv *env, jclass mgr, jint value) \
	{ forward(env, #name, "(I)V", value); }

FORWARD_INT(OnAccessDenied)
FORWARD0(OnConnect)
FORWARD0(OnDisconnect)
FORWARD_INT(OnNetworkFail)
FORWARD_INT(OnOutPlay)
FORWARD0(OnReady)
FORWARD0(OnReconnect)
FORWARD0(OnTimeout)
FORWARD_INT(init)

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnCommand(JNIEnv *env, jclass mgr, jint session, jint packetId, jbyteArray body)
{
	forward(env, "OnCommand", "(II[B)V", session, packetId, body);
}
