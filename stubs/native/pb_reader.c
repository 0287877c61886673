/* pb_reader: plain stand-in for the (unavailable) native reader core library.
 * It implements the GlobalUtils natives that do not touch the books database:
 * - initBasePlugins0: remembers the resources folder (true when it is a usable folder);
 * - the app property store: <resDir>/settings-app.ini over the defaults in
 *   <resDir>/settings-app-dflt.ini, plain "key=value" lines. The viewer's stand-in shares the file,
 *   so it is re-read when it changed (inode/size/mtime) and written through on every set, under
 *   flock; unknown keys give "";
 * - getISOLanguages0/getLanguageName0 from a small table of languages (English and own names);
 * - getFontFileInfo0: reads the TrueType/OpenType 'name' (family), 'OS/2' (weight, italic) and
 *   'head' tables; null when the file is not a font.
 * migrateDB0 and getSupportedExtentions0 live in pbbookshelf_jni.c, beside the database. */
#include "jni_str.h"
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <strings.h>
#include <sys/file.h>
#include <unistd.h>

typedef struct {
	char path[4096];
	struct stat st;
	int n;
	char **k, **v;
} ini_t;

static ini_t user_ini, dflt_ini;
static pthread_mutex_t ini_mu = PTHREAD_MUTEX_INITIALIZER;

static int ini_find(ini_t *f, const char *key)
{
	int i;
	for (i = 0; i < f->n; i++)
		if (!strcmp(f->k[i], key)) return i;
	return -1;
}

static void ini_put(ini_t *f, const char *key, const char *val)
{
	int i = ini_find(f, key);
	if (i < 0) {
		f->k = realloc(f->k, (f->n + 1) * sizeof(char *));
		f->v = realloc(f->v, (f->n + 1) * sizeof(char *));
		i = f->n++;
		f->k[i] = strdup(key);
	} else {
		free(f->v[i]);
	}
	f->v[i] = strdup(val);
}

static void ini_clear(ini_t *f)
{
	int i;
	for (i = 0; i < f->n; i++) { free(f->k[i]); free(f->v[i]); }
	free(f->k); free(f->v);
	f->k = f->v = NULL;
	f->n = 0;
	memset(&f->st, 0, sizeof f->st);
}

/* Re-reads the file from the (locked) fd: blank, '#', ';' and '[' lines are skipped. */
static void ini_read(ini_t *f, int fd)
{
	struct stat st;
	char *buf, *line, *next;
	fstat(fd, &st);
	buf = malloc(st.st_size + 1);
	buf[pread(fd, buf, st.st_size, 0) > 0 ? st.st_size : 0] = 0;
	ini_clear(f);
	for (line = buf; line; line = next) {
		char *eq;
		if ((next = strchr(line, '\n'))) *next++ = 0;
		line = trim(line);
		if (!*line || *line == '#' || *line == ';' || *line == '[' || !(eq = strchr(line, '='))) continue;
		*eq = 0;
		ini_put(f, trim(line), trim(eq + 1));
	}
	free(buf);
	stat_keep(&f->st, &st);
}

static void ini_refresh(ini_t *f)
{
	struct stat st;
	int fd;
	if (stat(f->path, &st)) { ini_clear(f); return; }
	if (same_file(&st, &f->st) || (fd = open(f->path, O_RDONLY)) < 0) return;
	flock(fd, LOCK_SH);
	ini_read(f, fd);
	close(fd);
}

JNIEXPORT jboolean JNICALL Java_com_cyvevo_books_GlobalUtils_initBasePlugins0(JNIEnv *env, jclass c,
	jstring res, jstring libDir, jstring ver, jstring model, jstring serial)
{
	char *r = jutf8(env, res);
	struct stat st;
	jboolean ok;
	if (!r) return JNI_FALSE;
	pthread_mutex_lock(&ini_mu);
	ini_clear(&user_ini);
	ini_clear(&dflt_ini);
	snprintf(user_ini.path, sizeof user_ini.path, "%s/settings-app.ini", r);
	snprintf(dflt_ini.path, sizeof dflt_ini.path, "%s/settings-app-dflt.ini", r);
	pthread_mutex_unlock(&ini_mu);
	ok = !stat(r, &st) && S_ISDIR(st.st_mode) && !access(r, R_OK | W_OK | X_OK);
	free(r);
	return ok;
}

JNIEXPORT jstring JNICALL Java_com_cyvevo_books_GlobalUtils_getAppPropertyValue0(JNIEnv *env, jclass c, jstring name)
{
	char *k = jutf8(env, name);
	jstring r;
	int i;
	if (!k) return jstr(env, "");
	pthread_mutex_lock(&ini_mu);
	ini_refresh(&user_ini);
	ini_refresh(&dflt_ini);
	if ((i = ini_find(&user_ini, k)) >= 0) r = jstr(env, user_ini.v[i]);
	else if ((i = ini_find(&dflt_ini, k)) >= 0) r = jstr(env, dflt_ini.v[i]);
	else r = jstr(env, "");
	pthread_mutex_unlock(&ini_mu);
	free(k);
	return r;
}

/* Written through: lock, re-read, change, rewrite. A null value removes the key. */
JNIEXPORT void JNICALL Java_com_cyvevo_books_GlobalUtils_setAppPropertyValue0(JNIEnv *env, jclass c,
	jstring name, jstring value)
{
	char *k = jutf8(env, name), *v = jutf8(env, value), *out;
	size_t len = 0;
	int fd, i;
	if (!k || !*user_ini.path) { free(k); free(v); return; }
	pthread_mutex_lock(&ini_mu);
	if ((fd = open(user_ini.path, O_RDWR | O_CREAT, 0666)) >= 0) {
		flock(fd, LOCK_EX);
		ini_read(&user_ini, fd);
		if (v) ini_put(&user_ini, k, v);
		else if ((i = ini_find(&user_ini, k)) >= 0) {
			free(user_ini.k[i]); free(user_ini.v[i]);
			user_ini.k[i] = user_ini.k[--user_ini.n];
			user_ini.v[i] = user_ini.v[user_ini.n];
		}
		for (i = 0; i < user_ini.n; i++) len += strlen(user_ini.k[i]) + strlen(user_ini.v[i]) + 2;
		out = malloc(len + 1);
		for (i = 0, len = 0; i < user_ini.n; i++)
			len += sprintf(out + len, "%s=%s\n", user_ini.k[i], user_ini.v[i]);
		if (ftruncate(fd, 0) || pwrite(fd, out, len, 0) != (ssize_t)len) memset(&user_ini.st, 0, sizeof user_ini.st);
		free(out);
		close(fd);
	}
	pthread_mutex_unlock(&ini_mu);
	free(k);
	free(v);
}

/* Every set is already written through; this only flushes the file to the disk. */
JNIEXPORT void JNICALL Java_com_cyvevo_books_GlobalUtils_saveAppSettings0(JNIEnv *env, jclass c)
{
	int fd = open(user_ini.path, O_RDONLY);
	if (fd >= 0) { fsync(fd); close(fd); }
}

static const char *const LANGS[][3] = {
	{"ar", "Arabic", "العربية"}, {"cs", "Czech", "Čeština"}, {"da", "Danish", "Dansk"},
	{"de", "German", "Deutsch"}, {"el", "Greek", "Ελληνικά"}, {"en", "English", "English"},
	{"es", "Spanish", "Español"}, {"fi", "Finnish", "Suomi"}, {"fr", "French", "Français"},
	{"he", "Hebrew", "עברית"}, {"hi", "Hindi", "हिन्दी"}, {"hu", "Hungarian", "Magyar"},
	{"it", "Italian", "Italiano"}, {"ja", "Japanese", "日本語"}, {"ko", "Korean", "한국어"},
	{"nl", "Dutch", "Nederlands"}, {"no", "Norwegian", "Norsk"}, {"pl", "Polish", "Polski"},
	{"pt", "Portuguese", "Português"}, {"ru", "Russian", "Русский"}, {"sv", "Swedish", "Svenska"},
	{"tr", "Turkish", "Türkçe"}, {"uk", "Ukrainian", "Українська"}, {"zh", "Chinese", "中文"},
};
#define NLANGS (int)(sizeof LANGS / sizeof LANGS[0])

JNIEXPORT jobjectArray JNICALL Java_com_cyvevo_books_GlobalUtils_getISOLanguages0(JNIEnv *env, jclass c)
{
	jobjectArray a = (*env)->NewObjectArray(env, NLANGS, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i;
	for (i = 0; i < NLANGS; i++) (*env)->SetObjectArrayElement(env, a, i, jstr(env, LANGS[i][0]));
	return a;
}

/* Index of the language a code such as "de", "DE_ch" or "de-AT" names, or -1. */
static int lang_index(const char *code)
{
	int i;
	size_t n = code ? strcspn(code, "-_") : 0;
	for (i = 0; i < NLANGS && n == 2; i++)
		if (!strncasecmp(LANGS[i][0], code, 2)) return i;
	return -1;
}

/* The language's own name when displayed in itself, else its English name; an unknown code is
 * returned as given. */
JNIEXPORT jstring JNICALL Java_com_cyvevo_books_GlobalUtils_getLanguageName0(JNIEnv *env, jclass c,
	jstring display, jstring code)
{
	char *d = jutf8(env, display), *k = jutf8(env, code);
	int i = lang_index(k);
	jstring r = i < 0 ? code : jstr(env, LANGS[i][lang_index(d) == i ? 2 : 1]);
	free(d);
	free(k);
	return r;
}

static unsigned be16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static unsigned be32(const unsigned char *p) { return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

/* Reads table `tag` of the font at `base` into a malloc'd buffer (at most max bytes). */
static unsigned char *font_table(int fd, unsigned base, const char *tag, unsigned max, unsigned *len)
{
	unsigned char h[12], rec[16];
	unsigned i, n;
	if (pread(fd, h, 12, base) != 12) return NULL;
	for (i = 0, n = be16(h + 4); i < n; i++) {
		if (pread(fd, rec, 16, base + 12 + 16 * i) != 16) return NULL;
		if (!memcmp(rec, tag, 4)) {
			unsigned char *b;
			*len = be32(rec + 12) < max ? be32(rec + 12) : max;
			b = malloc(*len + 1);
			if (pread(fd, b, *len, be32(rec + 8)) == (ssize_t)*len) return b;
			free(b);
			return NULL;
		}
	}
	return NULL;
}

/* Family name: typographic family (16) before family (1); Windows English, then any Windows or
 * Unicode record, then Mac Roman (taken as Latin-1). */
static jstring font_family(JNIEnv *env, const unsigned char *t, unsigned len)
{
	static const int ids[] = {16, 1};
	unsigned cnt = len >= 6 ? be16(t + 2) : 0, strs = len >= 6 ? be16(t + 4) : 0, best = 0, j, i;
	int score = 0, k;
	for (k = 0; k < 2 && !score; k++)
		for (i = 0; i < cnt && 6 + 12 * i + 12 <= len; i++) {
			const unsigned char *r = t + 6 + 12 * i;
			unsigned plat = be16(r), lang = be16(r + 4);
			int s = plat == 3 && lang == 0x409 ? 4 : plat == 3 || plat == 0 ? 3 : plat == 1 && lang == 0 ? 2 : 0;
			if ((int)be16(r + 6) == ids[k] && s > score && strs + be16(r + 10) + be16(r + 8) <= len) {
				score = s;
				best = i;
			}
		}
	if (score) {
		const unsigned char *r = t + 6 + 12 * best, *p = t + strs + be16(r + 10);
		unsigned n = be16(r + 8), m = score == 2 ? n : n / 2;
		jchar *u = malloc((m + 1) * sizeof(jchar));
		jstring s;
		for (j = 0; j < m; j++) u[j] = score == 2 ? p[j] : be16(p + 2 * j);
		s = (*env)->NewString(env, u, m);
		free(u);
		return s;
	}
	return NULL;
}

JNIEXPORT jobject JNICALL Java_com_cyvevo_books_GlobalUtils_getFontFileInfo0(JNIEnv *env, jclass c, jstring file)
{
	char *path = jutf8(env, file), wbuf[8] = "400";
	const char *style = "regular";
	unsigned char h[12], *name = NULL, *os2, *head;
	unsigned base = 0, len, tag;
	jobject r = NULL;
	jstring family = NULL;
	int fd = path ? open(path, O_RDONLY) : -1;
	free(path);
	if (fd < 0) return NULL;
	if (pread(fd, h, 12, 0) == 12) {
		tag = be32(h);
		if (tag == 0x74746366) { /* 'ttcf': a collection, its first font is taken */
			base = pread(fd, h, 4, 12) == 4 ? be32(h) : 0;
			tag = pread(fd, h, 4, base) == 4 ? be32(h) : 0;
		}
		if (tag == 0x00010000 || tag == 0x4F54544F /* OTTO */ || tag == 0x74727565 /* true */)
			name = font_table(fd, base, "name", 1 << 20, &len);
	}
	if (name) {
		family = font_family(env, name, len);
		free(name);
	}
	if (family) {
		if ((os2 = font_table(fd, base, "OS/2", 64, &len))) {
			unsigned w = len >= 6 ? be16(os2 + 4) : 400, sel = len >= 64 ? be16(os2 + 62) : 0;
			if (w < 10) w *= 100; /* some old fonts give 1..9 */
			w = (w + 50) / 100 * 100;
			snprintf(wbuf, sizeof wbuf, "%u", w < 100 ? 100 : w > 900 ? 900 : w);
			style = sel & 0x200 ? "oblique" : sel & 1 ? "italic" : style;
			free(os2);
		} else if ((head = font_table(fd, base, "head", 54, &len))) {
			if (len >= 46 && (be16(head + 44) & 2)) style = "italic";
			if (len >= 46 && (be16(head + 44) & 1)) strcpy(wbuf, "700");
			free(head);
		}
		jclass cls = (*env)->FindClass(env, "com/cyvevo/books/fonts/FontFileInfo");
		jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		r = (*env)->NewObject(env, cls, ctor, file, family, jstr(env, wbuf), jstr(env, style));
	}
	close(fd);
	return r;
}
