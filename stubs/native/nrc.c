/* Stand-in for the IFTNRC RAID communication library (QuadeFen.NRC): simulates
 * the RAID controllers ("controller" and "event" lines) and the host SCSI
 * devices ("device" lines) described in the stub file. */
#include <jni.h>
#include <pthread.h>
#include "stub.h"

#define NHANDLE 256
#define INITTIME 1041379200	/* controller init time: 2003-01-01 00:00:00 UTC */

static int opened[NHANDLE], inuse[NHANDLE];	/* handle = slot index */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* the controller line of serial sn: w = controller SERIAL PASSWORD NAME MODEL */
static int findctl(int sn, char *buf, char **w)
{
	FILE *f = stubopen();
	int c;

	while ((c = stubnext(f, "controller", buf, w, 5)) && atoi(w[1]) != sn)
		;
	if (f)
		fclose(f);
	return c;
}

static void put(unsigned char *o, int at, unsigned long v, int n)
{
	while (n-- > 0)
		o[at++] = v & 0xFF, v >>= 8;
}

static int min(int a, int b)
{
	return a < b ? a : b;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcInitialize(JNIEnv *env, jobject o)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcTerminate(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&lock);
	memset(inuse, 0, sizeof inuse);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jstring JNICALL Java_QuadeFen_NRC_NrcVersion(JNIEnv *env, jobject o)
{
	return (*env)->NewStringUTF(env, "IFTNRC stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetInfo(JNIEnv *env, jobject o, jintArray ctl, jint max)
{
	char buf[STUBLINE], *w[5];
	FILE *f = stubopen();
	jint n = 0, sn;

	max = ctl ? min(max, (*env)->GetArrayLength(env, ctl)) : 0;
	while (n < max && stubnext(f, "controller", buf, w, 5)) {
		sn = atoi(w[1]);
		(*env)->SetIntArrayRegion(env, ctl, n++, 1, &sn);
	}
	if (f)
		fclose(f);
	return n;
}

/* the callers pass the serial number as speed */
JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcOpenComm(JNIEnv *env, jobject o, jint cpu, jint sn, jint width)
{
	char buf[STUBLINE], *w[5];
	int h = -1;

	if (!findctl(sn, buf, w))
		return -1;
	pthread_mutex_lock(&lock);
	while (++h < NHANDLE && inuse[h])
		;
	if (h < NHANDLE)
		inuse[h] = 1, opened[h] = sn;
	else
		h = -1;
	pthread_mutex_unlock(&lock);
	return h;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcCloseComm(JNIEnv *env, jobject o, jint h)
{
	int rc = -1;

	pthread_mutex_lock(&lock);
	if (h >= 0 && h < NHANDLE && inuse[h])
		inuse[h] = 0, rc = 0;
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcPassThru(JNIEnv *env, jobject o, jint h, jbyteArray cmdarr,
	jint clen, jbyteArray data, jint dlen, jint timeout)
{
	char buf[STUBLINE], *w[5];
	unsigned char *cmd, *out;
	int sn, code, n1, n2, k;
	FILE *f;

	pthread_mutex_lock(&lock);
	k = h >= 0 && h < NHANDLE && inuse[h];
	sn = k ? opened[h] : 0;
	pthread_mutex_unlock(&lock);
	if (!k || !cmdarr || !data || !findctl(sn, buf, w))
		return -1;
	clen = clen < 0 ? 0 : min(clen, (*env)->GetArrayLength(env, cmdarr));
	dlen = dlen < 0 ? 0 : min(dlen, (*env)->GetArrayLength(env, data));
	if (!(cmd = calloc(clen + 12 + dlen + 160, 1)))
		return -1;
	out = cmd + clen + 12;
	(*env)->GetByteArrayRegion(env, cmdarr, 0, clen, (jbyte *)cmd);
	code = cmd[2] | cmd[3] << 8;
	if (code == 1) {	/* controller parameters: clock tick period 0, name and model */
		n1 = min(strlen(w[3]), dlen > 44 ? dlen - 44 : 0);
		n2 = min(strlen(w[4]), dlen > 44 + n1 ? dlen - 44 - n1 : 0);
		put(out, 18, n1, 2), put(out, 20, 32, 2);
		put(out, 36, n2, 2), put(out, 38, 32 + n1, 2);
		memcpy(out + 44, w[3], n1), memcpy(out + 44 + n1, w[4], n2);
	} else if (code == 5)	/* init time, time zone 0 */
		put(out, 8, INITTIME, 4);
	else if (code == 8 && cmd[4] == 0x11) {	/* password check */
		n1 = min(cmd[11], clen > 12 ? clen - 12 : 0);
		n1 = strnlen((char *)cmd + 12, n1);
		out[4] = (size_t)n1 == strlen(w[2]) && !memcmp(cmd + 12, w[2], n1) ? 0 : 0xFF;
	} else if (code == 0x81) {	/* pull the first event numbered >= the asked index */
		long ix = cmd[8] | cmd[9] << 8 | cmd[10] << 16 | (long)cmd[11] << 24;

		f = stubopen();
		for (k = 0; stubnext(f, "event", buf, w, 4); )
			if (atoi(w[1]) == sn && ++k >= ix) {
				out[1] = 2, out[8] = 63, out[9] = atoi(w[2]);
				put(out, 12, k, 4), put(out, 24, k * 60UL, 8);
				out[40] = n1 = min(strlen(w[3]), 116), out[42] = 12;
				memcpy(out + 44, w[3], n1);
				break;
			}
		if (f)
			fclose(f);
	} else			/* a client's command: echoed */
		memcpy(out, cmd, min(clen, dlen));
	(*env)->SetByteArrayRegion(env, data, 0, dlen, (jbyte *)out);
	free(cmd);
	return 0;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetAllDeviceNo(JNIEnv *env, jobject o)
{
	return stubcount("device", 8);
}

/* the callers read the arrays as channel, id, lun, adapter, inquiry data */
JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetAllDeviceInfo(JNIEnv *env, jobject o, jintArray chl,
	jintArray id, jintArray lun, jintArray adapter, jobjectArray inq)
{
	static const int col[4] = { 2, 3, 4, 1 };	/* w: device ADAPTER CHANNEL ID LUN TYPE VENDOR PRODUCT */
	jintArray a[4];
	char buf[STUBLINE], *w[8];
	unsigned char q[256];
	FILE *f = stubopen();
	int i, j, n;
	jint v;
	jbyteArray b;

	a[0] = chl, a[1] = id, a[2] = lun, a[3] = adapter;
	n = inq ? (*env)->GetArrayLength(env, inq) : 0;
	for (j = 0; j < 4; j++)
		n = a[j] ? min(n, (*env)->GetArrayLength(env, a[j])) : 0;
	for (i = 0; i < n && stubnext(f, "device", buf, w, 8); i++) {
		for (j = 0; j < 4; j++) {
			v = atoi(w[col[j]]);
			(*env)->SetIntArrayRegion(env, a[j], i, 1, &v);
		}
		memset(q, 0, sizeof q);
		memset(q + 8, ' ', 28);
		q[0] = strtol(w[5], 0, 0) & 31, q[4] = 31;
		memcpy(q + 8, w[6], min(strlen(w[6]), 8));
		memcpy(q + 16, w[7], min(strlen(w[7]), 16));
		if ((b = (*env)->GetObjectArrayElement(env, inq, i)) != 0) {
			(*env)->SetByteArrayRegion(env, b, 0, min(256, (*env)->GetArrayLength(env, b)), (jbyte *)q);
			(*env)->DeleteLocalRef(env, b);
		}
	}
	if (f)
		fclose(f);
	return 0;
}
