/* Stand-in for the IFTHBAAPI Fibre Channel HBA library (QuadeFen.HBAAPI):
 * simulates the host bus adapters ("hba" lines) and their ports ("port"
 * lines under them) described in the stub file.  The callers pass the
 * adapter index where a handle is declared. */
#include <jni.h>
#include "stub.h"

/* the line of port p of adapter a (of adapter a itself when p < 0):
 * answers 1 and fills w[0..12] when there is one */
static int find(int a, int p, char *buf, char **w)
{
	FILE *f = stubopen();
	int c, h = -1, n = -1;

	while ((c = stubnext(f, 0, buf, w, 13))) {
		if (!strcmp(w[0], "hba") && ++h == a && p < 0)
			break;
		if (!strcmp(w[0], "port") && h == a && ++n == p)
			break;
	}
	if (f)
		fclose(f);
	return c;
}

static void wwn(JNIEnv *env, jbyteArray b, char *s)
{
	jbyte v[8];
	unsigned int x, i, n = b ? (*env)->GetArrayLength(env, b) : 0;

	for (i = 0; i < 8; i++)
		v[i] = strlen(s) >= 2 * i + 2 && sscanf(s + 2 * i, "%2x", &x) == 1 ? x : 0;
	if (b)
		(*env)->SetByteArrayRegion(env, b, 0, n < 8 ? n : 8, v);
}

static jobjectArray strings(JNIEnv *env, char **w, int n)
{
	jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), 0);
	int i;

	for (i = 0; r && i < n; i++)
		(*env)->SetObjectArrayElement(env, r, i, (*env)->NewStringUTF(env, w[i]));
	return r;
}

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_Initialize(JNIEnv *env, jobject o)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_Terminate(JNIEnv *env, jobject o)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_QuadeFen_HBAAPI_Version(JNIEnv *env, jobject o)
{
	return (*env)->NewStringUTF(env, "IFTHBAAPI stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_GetNumberOfAdapters(JNIEnv *env, jobject o)
{
	return stubcount("hba", 13);
}

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_OpenHBA(JNIEnv *env, jobject o, jint a)
{
	char buf[STUBLINE], *w[13];

	return find(a, -1, buf, w) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_CloseHBA(JNIEnv *env, jobject o, jint a)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_GetNumberOfPorts(JNIEnv *env, jobject o, jint a)
{
	char buf[STUBLINE], *w[13];
	int n = 0;

	while (find(a, n, buf, w))
		n++;
	return n;
}

/* w: hba NODEWWN MANUFACTURER SERIALNUMBER MODEL MODELDESC NODESYMNAME HARDWAREVERSION
 *    DRIVERVERSION OPTIONROMVERSION FIRMWAREVERSION VENDORSPECIFICID DRIVERNAME */
JNIEXPORT jobjectArray JNICALL Java_QuadeFen_HBAAPI_GetHBAAttr(JNIEnv *env, jobject o, jint a, jbyteArray node)
{
	char buf[STUBLINE], *w[13];

	if (!find(a, -1, buf, w))
		return 0;
	wwn(env, node, w[1]);
	return strings(env, w + 2, 11);
}

/* w: port NODEWWN PORTWWN FABRICNAME FCID TYPE STATE CLASSOFSERVICE SYMBOLICNAME
 *    OSDEVICENAME SUPPORTEDSPEED SPEED MAXFRAMESIZE */
JNIEXPORT jobjectArray JNICALL Java_QuadeFen_HBAAPI_GetPortsAttr(JNIEnv *env, jobject o, jint a, jint p,
	jbyteArray node, jbyteArray port, jbyteArray fc4s, jbyteArray fc4a, jbyteArray fabric)
{
	char buf[STUBLINE], *w[13];

	if (p < 0 || !find(a, p, buf, w))
		return 0;
	wwn(env, node, w[1]), wwn(env, port, w[2]), wwn(env, fabric, w[3]);
	return strings(env, w + 4, 9);
}
