/* Helpers shared by the plain C stand-ins of the (unavailable) native engine: conversion between
 * Java strings (UTF-16) and standard UTF-8 (JNI's own "modified UTF-8" differs for NUL and for
 * characters outside the BMP, which file names may hold), handle tables, file change test, mkdir -p. */
#ifndef JNI_STR_H
#define JNI_STR_H

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

/* Writes the code point u at p as UTF-8; returns the end. */
static inline char *utf8_put(char *p, unsigned u)
{
	if (u < 0x80) *p++ = u;
	else if (u < 0x800) { *p++ = 0xC0 | u >> 6; *p++ = 0x80 | (u & 63); }
	else if (u < 0x10000) { *p++ = 0xE0 | u >> 12; *p++ = 0x80 | (u >> 6 & 63); *p++ = 0x80 | (u & 63); }
	else { *p++ = 0xF0 | u >> 18; *p++ = 0x80 | (u >> 12 & 63); *p++ = 0x80 | (u >> 6 & 63); *p++ = 0x80 | (u & 63); }
	return p;
}

/* Java string -> malloc'd UTF-8; NULL for a null string. */
static inline char *jutf8(JNIEnv *env, jstring s)
{
	if (!s) return NULL;
	jsize n = (*env)->GetStringLength(env, s), i;
	const jchar *c = (*env)->GetStringChars(env, s, NULL);
	char *o = malloc(4 * (size_t)n + 1), *p = o;
	for (i = 0; i < n; i++) {
		unsigned u = c[i];
		if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
			u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
		p = utf8_put(p, u);
	}
	*p = 0;
	(*env)->ReleaseStringChars(env, s, c);
	return o;
}

/* Decodes one UTF-8 code point and advances *p; invalid bytes are taken as Latin-1. */
static inline unsigned utf8_next(const char **p)
{
	const unsigned char *s = (const unsigned char *)*p;
	unsigned u = *s++;
	int k = u >= 0xF0 ? 3 : u >= 0xE0 ? 2 : u >= 0xC0 ? 1 : 0;
	if (k) {
		unsigned v = u & (0x3F >> k);
		int i;
		for (i = 0; i < k && (s[i] & 0xC0) == 0x80; i++) v = v << 6 | (s[i] & 63);
		if (i == k) { u = v; s += k; }
	}
	*p = (const char *)s;
	return u;
}

/* UTF-8 -> Java string; NULL for NULL. */
static inline jstring jstr(JNIEnv *env, const char *s)
{
	if (!s) return NULL;
	jchar *b = malloc(2 * strlen(s) + 2);
	jsize n = 0;
	while (*s) {
		unsigned u = utf8_next(&s);
		if (u >= 0x10000) { u -= 0x10000; b[n++] = 0xD800 + (u >> 10); u = 0xDC00 + (u & 0x3FF); }
		b[n++] = u;
	}
	jstring r = (*env)->NewString(env, b, n);
	free(b);
	return r;
}

/* Java String[] -> NULL-terminated array of malloc'd UTF-8 strings (null elements skipped). */
static inline char **jutf8_array(JNIEnv *env, jobjectArray a)
{
	jsize n = a ? (*env)->GetArrayLength(env, a) : 0, i, k = 0;
	char **r = calloc((size_t)n + 1, sizeof(char *));
	for (i = 0; i < n; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, a, i);
		if (s) r[k++] = jutf8(env, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return r;
}

static inline void free_array(char **a)
{
	char **p;
	for (p = a; p && *p; p++) free(*p);
	free(a);
}

/* Handle tables: Java keeps handles as ints, so a slot index + 1 is handed out (0 = none). */
#define HANDLES 64
static inline int handle_new(void **table, void *obj)
{
	int i;
	for (i = 0; i < HANDLES; i++) {
		void *none = NULL;
		if (__atomic_compare_exchange_n(&table[i], &none, obj, 0, __ATOMIC_SEQ_CST, __ATOMIC_SEQ_CST))
			return i + 1;
	}
	return 0;
}

static inline void *handle_get(void **table, int h)
{
	return h > 0 && h <= HANDLES ? __atomic_load_n(&table[h - 1], __ATOMIC_SEQ_CST) : NULL;
}

/* Frees the slot and returns what it held. */
static inline void *handle_free(void **table, int h)
{
	return h > 0 && h <= HANDLES ? __atomic_exchange_n(&table[h - 1], NULL, __ATOMIC_SEQ_CST) : NULL;
}

/* Keeps the stat of a file just read or written, to tell later whether it changed. Two changes in
 * one clock tick can leave size and mtime alike, so a stat less than two seconds old is not kept
 * (the file is then read again next time). */
static inline void stat_keep(struct stat *saved, const struct stat *st)
{
	struct timespec now;
	clock_gettime(CLOCK_REALTIME, &now);
	if (now.tv_sec - st->st_mtim.tv_sec >= 2) *saved = *st;
	else memset(saved, 0, sizeof *saved);
}

/* 1 when both describe the same, unchanged file (inode, size, modification time). */
static inline int same_file(const struct stat *a, const struct stat *b)
{
	return a->st_ino == b->st_ino && a->st_size == b->st_size && a->st_mtim.tv_sec == b->st_mtim.tv_sec
		&& a->st_mtim.tv_nsec == b->st_mtim.tv_nsec;
}

/* mkdir -p of the folder that holds path. */
static inline void mkdirs_for(const char *path)
{
	char *d = strdup(path), *p;
	for (p = d + 1; (p = strchr(p, '/')); p++) {
		*p = 0;
		mkdir(d, 0777);
		*p = '/';
	}
	free(d);
}

/* A growing string; s is kept NUL-terminated. */
typedef struct { char *s; size_t n, cap; } Sb;
static inline void sb_put(Sb *b, const void *s, size_t n)
{
	if (b->n + n + 1 > b->cap) b->s = realloc(b->s, b->cap = (b->n + n + 1) * 2);
	memcpy(b->s + b->n, s, n);
	b->s[b->n += n] = 0;
}
static inline void sb_str(Sb *b, const char *s) { sb_put(b, s, strlen(s)); }
static inline void sb_fmt(Sb *b, const char *fmt, ...)
{
	char t[512];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(t, sizeof t, fmt, ap);
	va_end(ap);
	sb_str(b, t);
}

/* Cuts the blanks around s in place. */
static inline char *trim(char *s)
{
	char *e;
	while (*s == ' ' || *s == '\t') s++;
	for (e = s + strlen(s); e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r'); e--) ;
	*e = 0;
	return s;
}

#endif
