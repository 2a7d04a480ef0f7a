/* Stand-in for the IFTSYSLOG event logging library (QuadeFen.Syslog): hands
 * each event message on to syslog(3), also shown on standard error.  The
 * callers use the parameters (defServer, defPort, msgLength, facility,
 * severity, eventMessageBuffer) as (event source name, event type, category,
 * unused, unused, message), both byte arrays NUL-terminated. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <syslog.h>

static char *ident;	/* kept alive until closelog */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* the bytes of b up to the first NUL, as a C string to be freed */
static char *cstr(JNIEnv *env, jbyteArray b)
{
	int n = b ? (*env)->GetArrayLength(env, b) : 0;
	char *s = malloc(n + 1);

	if (s && b)
		(*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)s);
	if (s)
		s[n] = 0;
	return s;
}

JNIEXPORT jint JNICALL Java_QuadeFen_Syslog_Writelog(JNIEnv *env, jobject o, jbyteArray name,
	jshort type, jint category, jshort unused1, jshort unused2, jbyteArray msg)
{
	char *s = cstr(env, name), *m = cstr(env, msg);

	if (s && m) {
		pthread_mutex_lock(&lock);
		if (!ident || strcmp(ident, s)) {
			closelog();
			free(ident);
			ident = s, s = 0;
			openlog(ident, LOG_PERROR, LOG_USER);
		}
		syslog(type == 1 ? LOG_ERR : type == 2 ? LOG_WARNING : LOG_INFO, "%s", m);
		pthread_mutex_unlock(&lock);
	}
	free(s);
	free(m);
	return 0;
}
