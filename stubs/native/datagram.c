/*
 * Stand-in for the handset's native socket layer: binds each native method of
 * com.motorola.io.datagram.Protocol and forwards the call to the Java class
 * com.jblend.vendor.NativeDatagramSockets, which does the work on the JDK's UDP sockets.
 */
#include <jni.h>

#define LAYER(name, sig) \
	jclass layer = (*env)->FindClass(env, "com/jblend/vendor/NativeDatagramSockets"); \
	jmethodID method = (*env)->GetStaticMethodID(env, layer, name, sig)

JNIEXPORT jint JNICALL Java_com_motorola_io_datagram_Protocol_open0(
		JNIEnv *env, jobject self, jstring name, jint mode, jboolean timeouts)
{
	LAYER("open0", "(Ljava/lang/String;IZ)I");
	return (*env)->CallStaticIntMethod(env, layer, method, name, mode, timeouts);
}

JNIEXPORT jint JNICALL Java_com_motorola_io_datagram_Protocol_write0(
		JNIEnv *env, jobject self, jint sid, jint ipNumber, jint port, jbyteArray buf, jint off, jint len)
{
	LAYER("write0", "(III[BII)I");
	return (*env)->CallStaticIntMethod(env, layer, method, sid, ipNumber, port, buf, off, len);
}

JNIEXPORT jint JNICALL Java_com_motorola_io_datagram_Protocol_read0(
		JNIEnv *env, jobject self, jint sid, jbyteArray buf, jint off, jint len)
{
	LAYER("read0", "(I[BII)I");
	return (*env)->CallStaticIntMethod(env, layer, method, sid, buf, off, len);
}

/* The natives that take only the socket id. */
#define FORWARD_SID(type, call, name, sig) \
JNIEXPORT type JNICALL Java_com_motorola_io_datagram_Protocol_##name(JNIEnv *env, jobject self, jint sid) \
{ \
	LAYER(#name, sig); \
	return (*env)->call(env, layer, method, sid); \
}

FORWARD_SID(jint, CallStaticIntMethod, getFromIp0, "(I)I")
FORWARD_SID(jint, CallStaticIntMethod, getFromPort0, "(I)I")
FORWARD_SID(jstring, CallStaticObjectMethod, getRemoteIp0, "(I)Ljava/lang/String;")
FORWARD_SID(jstring, CallStaticObjectMethod, getLocalIp0, "(I)Ljava/lang/String;")
FORWARD_SID(jint, CallStaticIntMethod, getLocalPort0, "(I)I")

JNIEXPORT void JNICALL Java_com_motorola_io_datagram_Protocol_close0(JNIEnv *env, jobject self, jint sid)
{
	LAYER("close0", "(I)V");
	(*env)->CallStaticVoidMethod(env, layer, method, sid);
}

JNIEXPORT jint JNICALL Java_com_motorola_io_datagram_Protocol_getMaximumLength0(JNIEnv *env, jclass protocol)
{
	LAYER("getMaximumLength0", "()I");
	return (*env)->CallStaticIntMethod(env, layer, method);
}

JNIEXPORT jint JNICALL Java_com_motorola_io_datagram_Protocol_getNominalLength0(JNIEnv *env, jclass protocol)
{
	LAYER("getNominalLength0", "()I");
	return (*env)->CallStaticIntMethod(env, layer, method);
}
