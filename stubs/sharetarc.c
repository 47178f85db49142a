/*
 * sharetarc.c - stand-in for the native library sharetarc (libsharetarc.so),
 * loaded by norbero.outsideinterface.TarTerm.
 *
 * The client side of sharetars: each TarTerm native sends one request line to
 * the request server of TermInfoImp on 127.0.0.1 at the port set by
 * resetport(port) and returns the decoded reply. One connection per call.
 *   getText -> getText, getCursor -> getCursor(0, 23) (answered as
 *   row * 100 + col, -1 without cursor), checkCursor -> checkCursor,
 *   isInputEnabled -> canInput, input -> inputText, pressKeys, checkTextEx,
 *   checkText, setTimeOut -> same names, reset -> resetTerm(null, -1),
 *   resetTerm(host, port) -> resetTerm(host, port).
 * Wire protocol: see sharetars.c (TAB separated fields, '\n' ends a line,
 * strings in modified UTF-8 with \\ \n \r \t escaped, \N for null).
 * When the server can't be reached the call answers false / null / -1.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>
#include <unistd.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

static volatile int port = 0;

/* appends s, escaped, to the request; NULL becomes \N */
static void putString(JNIEnv *env, FILE *out, jstring str)
{
	const char *s, *p;
	if (str == NULL) {
		fputs("\t\\N", out);
		return;
	}
	s = (*env)->GetStringUTFChars(env, str, NULL);
	fputc('\t', out);
	for (p = s; *p; p++) {
		if (*p == '\\') fputs("\\\\", out);
		else if (*p == '\n') fputs("\\n", out);
		else if (*p == '\r') fputs("\\r", out);
		else if (*p == '\t') fputs("\\t", out);
		else fputc(*p, out);
	}
	(*env)->ReleaseStringUTFChars(env, str, s);
}

/*
 * Builds the request from fmt (one char per argument: i int, z boolean,
 * s jstring), sends it and returns the reply line (malloc'ed, without '\n'),
 * or NULL when the server can't be reached.
 */
static char *call(JNIEnv *env, const char *name, const char *fmt, ...)
{
	struct sockaddr_in addr;
	char *req = NULL, *reply = NULL;
	size_t len = 0, cap = 0;
	FILE *out, *in;
	va_list ap;
	int fd;

	out = open_memstream(&req, &len);
	fputs(name, out);
	va_start(ap, fmt);
	for (; *fmt; fmt++) {
		if (*fmt == 's') putString(env, out, va_arg(ap, jstring));
		else fprintf(out, "\t%d", (int)va_arg(ap, jint));
	}
	va_end(ap);
	fputc('\n', out);
	fclose(out);

	fd = socket(AF_INET, SOCK_STREAM, 0);
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_port = htons((unsigned short)port);
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (connect(fd, (struct sockaddr *)&addr, sizeof(addr)) < 0
			|| send(fd, req, len, MSG_NOSIGNAL) != (ssize_t)len) {
		fprintf(stderr, "sharetarc: %s: no request server on 127.0.0.1:%d\n", name, port);
		close(fd);
		free(req);
		return NULL;
	}
	free(req);
	in = fdopen(fd, "r");
	if (getline(&reply, &cap, in) <= 0) {
		free(reply);
		reply = NULL;
	} else {
		reply[strcspn(reply, "\n")] = 0;
	}
	fclose(in);
	return reply;
}

static jboolean toBoolean(char *reply)
{
	jboolean b = reply != NULL && strcmp(reply, "1") == 0;
	free(reply);
	return b;
}

#define TARTERM(ret, name) JNIEXPORT ret JNICALL Java_norbero_outsideinterface_TarTerm_##name

TARTERM(jstring, getText)(JNIEnv *env, jobject self, jint row1, jint col1, jint row2, jint col2)
{
	char *reply = call(env, "getText", "iiii", row1, col1, row2, col2), *r, *w;
	jstring str = NULL;
	if (reply != NULL && strcmp(reply, "\\N") != 0) {
		for (r = w = reply; *r; ) {
			if (*r == '\\' && r[1]) {
				r++;
				*w++ = *r == 'n' ? '\n' : *r == 'r' ? '\r' : *r == 't' ? '\t' : *r;
				r++;
			} else {
				*w++ = *r++;
			}
		}
		*w = 0;
		str = (*env)->NewStringUTF(env, reply);
	}
	free(reply);
	return str;
}

TARTERM(jlong, getCursor)(JNIEnv *env, jobject self)
{
	char *reply = call(env, "getCursor", "ii", 0, 23);
	int row, col;
	jlong v = -1;
	if (reply != NULL && sscanf(reply, "%d,%d", &row, &col) == 2) v = (jlong)row * 100 + col;
	free(reply);
	return v;
}

TARTERM(jboolean, checkCursor)(JNIEnv *env, jobject self, jint row1, jint col1, jint row2, jint col2)
{
	return toBoolean(call(env, "checkCursor", "iiii", row1, col1, row2, col2));
}

TARTERM(jboolean, isInputEnabled)(JNIEnv *env, jobject self)
{
	return toBoolean(call(env, "canInput", ""));
}

TARTERM(jboolean, input)(JNIEnv *env, jobject self, jint row1, jint col1, jint row2, jint col2, jstring data, jboolean keyTrigger)
{
	return toBoolean(call(env, "inputText", "iiiisz", row1, col1, row2, col2, data, (jint)keyTrigger));
}

TARTERM(jboolean, pressKeys)(JNIEnv *env, jobject self, jstring str)
{
	return toBoolean(call(env, "pressKeys", "s", str));
}

TARTERM(jboolean, checkTextEx)(JNIEnv *env, jobject self, jint row1, jint col1, jint row2, jint col2, jstring str)
{
	return toBoolean(call(env, "checkTextEx", "iiiis", row1, col1, row2, col2, str));
}

TARTERM(jboolean, checkText)(JNIEnv *env, jobject self, jstring str)
{
	return toBoolean(call(env, "checkText", "s", str));
}

TARTERM(jboolean, setTimeOut)(JNIEnv *env, jobject self, jint time)
{
	return toBoolean(call(env, "setTimeOut", "i", time));
}

TARTERM(void, reset)(JNIEnv *env, jobject self)
{
	free(call(env, "resetTerm", "si", NULL, -1));
}

TARTERM(void, resetport)(JNIEnv *env, jobject self, jint p)
{
	port = p;
}

TARTERM(void, resetTerm)(JNIEnv *env, jobject self, jstring host, jint p)
{
	free(call(env, "resetTerm", "si", host, p));
}
