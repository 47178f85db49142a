/*
 * sharetars.c - stand-in for the native library sharetars (libsharetars.so),
 * loaded by norbero.outsideinterface.TermInfoImp.
 *
 * The request server of the terminal: runRequestProcessor(port, handle) listens
 * on 127.0.0.1:port and, for each request line from sharetarc, calls the Java
 * method of the same name on the TermInfoImp object (getText, getCursor,
 * checkCursor, canInput, inputText, pressKeys, checkTextEx, checkText,
 * setTimeOut, resetTerm) and writes the result back as one line.
 *
 * Wire protocol (one request per connection, both lines end with '\n'):
 *   request: method name, then its Java arguments, separated by TAB;
 *            int/boolean as decimal (boolean 1/0), String escaped.
 *   reply:   the return value; boolean 1/0, String escaped,
 *            int[] as "a,b", null (or Java exception) as \N.
 *   escape:  modified UTF-8 text; '\\' -> \\, LF -> \n, CR -> \r, TAB -> \t.
 *
 * init0() makes a native record for the TermInfoImp and stores its number in
 * cppTermInfo; stop(n) ends the server, getCount(n) answers the number of
 * requests served, getProductType(n) answers the licence query with -1.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <pthread.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define MAX_TERMS 64

typedef struct {
	jobject obj;
	volatile int fd;
	volatile int stopped;
	volatile int count;
} TermRec;

static TermRec terms[MAX_TERMS + 1];
static int termNum = 0;
static int debug = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* wire name, Java signature */
static const char *methods[][2] = {
	{"getText", "(IIII)Ljava/lang/String;"},
	{"getCursor", "(II)[I"},
	{"checkCursor", "(IIII)Z"},
	{"canInput", "()Z"},
	{"inputText", "(IIIILjava/lang/String;Z)Z"},
	{"pressKeys", "(Ljava/lang/String;)Z"},
	{"checkTextEx", "(IIIILjava/lang/String;)Z"},
	{"checkText", "(Ljava/lang/String;)Z"},
	{"setTimeOut", "(I)Z"},
	{"resetTerm", "(Ljava/lang/String;I)Z"},
};

static TermRec *rec(int n)
{
	return (n > 0 && n <= MAX_TERMS) ? &terms[n] : NULL;
}

/* unescapes s in place; returns 0 for the null marker \N */
static char *unescape(char *s)
{
	char *r = s, *w = s;
	if (strcmp(s, "\\N") == 0) return NULL;
	while (*r) {
		if (*r == '\\' && r[1]) {
			r++;
			*w++ = *r == 'n' ? '\n' : *r == 'r' ? '\r' : *r == 't' ? '\t' : *r;
			r++;
		} else {
			*w++ = *r++;
		}
	}
	*w = 0;
	return s;
}

static void putEscaped(FILE *out, const char *s)
{
	for (; *s; s++) {
		if (*s == '\\') fputs("\\\\", out);
		else if (*s == '\n') fputs("\\n", out);
		else if (*s == '\r') fputs("\\r", out);
		else if (*s == '\t') fputs("\\t", out);
		else fputc(*s, out);
	}
}

/* calls the Java method named in the request line and writes the reply */
static void serve(JNIEnv *env, jobject obj, char *line, FILE *out)
{
	jvalue args[8];
	const char *sig = NULL, *p;
	char *name = strsep(&line, "\t"), *field;
	int i, n = 0;
	jmethodID mid;

	for (i = 0; name && i < (int)(sizeof(methods) / sizeof(methods[0])); i++)
		if (strcmp(name, methods[i][0]) == 0) sig = methods[i][1];
	if (debug) fprintf(stderr, "sharetars: request %s\n", name ? name : "");
	if (sig == NULL || (mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig)) == NULL) {
		(*env)->ExceptionClear(env);
		fputs("\\N\n", out);
		return;
	}
	for (p = sig + 1; *p != ')'; p++, n++) {
		field = strsep(&line, "\t");
		if (field == NULL) field = "";
		if (*p == 'L') {
			field = unescape(field);
			args[n].l = field ? (*env)->NewStringUTF(env, field) : NULL;
			p = strchr(p, ';');
		} else if (*p == 'Z') {
			args[n].z = atoi(field) ? JNI_TRUE : JNI_FALSE;
		} else {
			args[n].i = atoi(field);
		}
	}
	p++;
	if (*p == 'Z') {
		jboolean b = (*env)->CallBooleanMethodA(env, obj, mid, args);
		if ((*env)->ExceptionCheck(env)) b = JNI_FALSE;
		fputs(b ? "1" : "0", out);
	} else {
		jobject o = (*env)->CallObjectMethodA(env, obj, mid, args);
		if ((*env)->ExceptionCheck(env) || o == NULL) {
			fputs("\\N", out);
		} else if (*p == '[') {
			jint v[2] = {0, 0};
			(*env)->GetIntArrayRegion(env, (jintArray)o, 0, 2, v);
			fprintf(out, "%d,%d", (int)v[0], (int)v[1]);
		} else {
			const char *s = (*env)->GetStringUTFChars(env, (jstring)o, NULL);
			putEscaped(out, s);
			(*env)->ReleaseStringUTFChars(env, (jstring)o, s);
		}
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	fputc('\n', out);
}

JNIEXPORT void JNICALL Java_norbero_outsideinterface_TermInfoImp_init0(JNIEnv *env, jobject self)
{
	int n;
	pthread_mutex_lock(&lock);
	n = termNum < MAX_TERMS ? ++termNum : 0;
	pthread_mutex_unlock(&lock);
	if (n == 0) return;
	terms[n].obj = (*env)->NewGlobalRef(env, self);
	terms[n].fd = -1;
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "cppTermInfo", "I"), n);
}

JNIEXPORT void JNICALL Java_norbero_outsideinterface_TermInfoImp_runRequestProcessor(JNIEnv *env, jobject self, jint port, jint termInfo)
{
	TermRec *t = rec(termInfo);
	struct sockaddr_in addr;
	int fd, c, one = 1;
	char *line = NULL, *reply = NULL;
	size_t cap = 0, len = 0;

	if (t == NULL) return;
	fd = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_port = htons((unsigned short)port);
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (bind(fd, (struct sockaddr *)&addr, sizeof(addr)) < 0 || listen(fd, 8) < 0) {
		perror("sharetars: bind");
		close(fd);
		return;
	}
	t->fd = fd;
	if (debug) fprintf(stderr, "sharetars: listening on 127.0.0.1:%d\n", (int)port);
	while (!t->stopped) {
		FILE *in, *out;
		if ((c = accept(fd, NULL, NULL)) < 0) {
			if (errno == EINTR) continue;
			break;
		}
		in = fdopen(c, "r");
		if (getline(&line, &cap, in) > 0) {
			line[strcspn(line, "\r\n")] = 0;
			out = open_memstream(&reply, &len);
			(*env)->PushLocalFrame(env, 32);
			serve(env, t->obj, line, out);
			(*env)->PopLocalFrame(env, NULL);
			t->count++;
			fclose(out);
			send(c, reply, len, MSG_NOSIGNAL);
			free(reply);
		}
		fclose(in);
	}
	free(line);
	t->fd = -1;
	close(fd);
	(*env)->DeleteGlobalRef(env, t->obj);
	t->obj = NULL;
	if (debug) fprintf(stderr, "sharetars: server on port %d ended\n", (int)port);
}

JNIEXPORT void JNICALL Java_norbero_outsideinterface_TermInfoImp_stop(JNIEnv *env, jobject self, jint termInfo)
{
	TermRec *t = rec(termInfo);
	if (t == NULL) return;
	t->stopped = 1;
	if (t->fd >= 0) shutdown(t->fd, SHUT_RDWR);
}

JNIEXPORT jint JNICALL Java_norbero_outsideinterface_TermInfoImp_getProductType(JNIEnv *env, jobject self, jint termInfo)
{
	return -1;
}

JNIEXPORT jint JNICALL Java_norbero_outsideinterface_TermInfoImp_getCount(JNIEnv *env, jobject self, jint termInfo)
{
	TermRec *t = rec(termInfo);
	return t ? t->count : 0;
}

JNIEXPORT void JNICALL Java_norbero_outsideinterface_TermInfoImp_setDebug(JNIEnv *env, jclass cls, jboolean d)
{
	debug = d;
}
