/* Stand-in for the VdsRaid Virtual Disk Service provider (QuadeFen.VdsRaid):
 * delivers the "vdsevent" lines of the stub file, each once and in order, to
 * the Java onNotify method from a thread of its own, and echoes commands. */
#include <jni.h>
#include <pthread.h>
#include <unistd.h>
#include "stub.h"

static JavaVM *vm;
static jobject target;			/* global ref to the initialized VdsRaid */
static pthread_t thread;
static volatile int running;
static int delivered;			/* vdsevent lines handed on so far */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* hands on the vdsevent lines not yet delivered: byte[12] each, TYPE as
 * 64-bit and EVENT as 32-bit little-endian */
static void notify(JNIEnv *env)
{
	char buf[STUBLINE], *w[3];
	unsigned char e[12];
	unsigned long long t;
	FILE *f = stubopen();
	jclass cl;
	jobject list;
	jbyteArray b;
	int i, j, n = 0;

	if (!f || (*env)->PushLocalFrame(env, 16) < 0) {
		if (f)
			fclose(f);
		return;
	}
	cl = (*env)->FindClass(env, "java/util/ArrayList");
	list = (*env)->NewObject(env, cl, (*env)->GetMethodID(env, cl, "<init>", "()V"));
	for (i = 0; !(*env)->ExceptionCheck(env) && stubnext(f, "vdsevent", buf, w, 3); i++)
		if (i >= delivered && (b = (*env)->NewByteArray(env, 12)) != 0) {
			t = strtoull(w[1], 0, 0);
			for (j = 0; j < 8; j++)
				e[j] = t >> 8 * j;
			t = strtoul(w[2], 0, 0);
			for (j = 0; j < 4; j++)
				e[8 + j] = t >> 8 * j;
			(*env)->SetByteArrayRegion(env, b, 0, 12, (jbyte *)e);
			(*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, cl, "add", "(Ljava/lang/Object;)Z"), b);
			(*env)->DeleteLocalRef(env, b);
			n++;
		}
	fclose(f);
	if (n && !(*env)->ExceptionCheck(env)) {
		delivered += n;
		(*env)->CallVoidMethod(env, target, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target),
			"onNotify", "(JLjava/util/ArrayList;)V"), (jlong)n, list);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->PopLocalFrame(env, 0);
}

/* the notification thread: re-reads the stub file about once a second */
static void *run(void *arg)
{
	JavaVMAttachArgs a = { JNI_VERSION_1_4, "VdsRaid notify", 0 };
	JNIEnv *env;
	int i;

	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, &a) != 0)
		return 0;
	while (running) {
		notify(env);
		for (i = 0; i < 10 && running; i++)
			usleep(100000);
	}
	(*vm)->DetachCurrentThread(vm);
	return 0;
}

JNIEXPORT jint JNICALL Java_QuadeFen_VdsRaid_Initialize(JNIEnv *env, jobject o)
{
	int rc = 0;

	pthread_mutex_lock(&lock);
	if (!running) {
		(*env)->GetJavaVM(env, &vm);
		target = (*env)->NewGlobalRef(env, o);
		running = 1;
		if (pthread_create(&thread, 0, run, 0)) {
			running = 0, rc = -1;
			(*env)->DeleteGlobalRef(env, target);
		}
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT void JNICALL Java_QuadeFen_VdsRaid_Uninitialize(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&lock);
	if (running) {
		running = 0;
		pthread_join(thread, 0);
		(*env)->DeleteGlobalRef(env, target);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL Java_QuadeFen_VdsRaid_CmdHandler(JNIEnv *env, jobject o, jbyteArray cmd, jint len)
{
	int n = cmd ? (*env)->GetArrayLength(env, cmd) : 0;
	jbyteArray r;
	jbyte *p;

	if (len < n)
		n = len < 0 ? 0 : len;
	if ((r = (*env)->NewByteArray(env, n)) != 0 && n && (p = (*env)->GetByteArrayElements(env, cmd, 0)) != 0) {
		(*env)->SetByteArrayRegion(env, r, 0, n, p);
		(*env)->ReleaseByteArrayElements(env, cmd, p, JNI_ABORT);
	}
	return r;
}
