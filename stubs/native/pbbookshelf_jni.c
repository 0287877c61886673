/* pbbookshelf_jni: plain stand-in for the (unavailable) native bookshelf library.
 * - Books database: the text file of books_db.h. Readers re-read it when it changed
 *   (inode/size/mtime); writers rewrite it under flock.
 * - GlobalUtils.migrateDB0/getSupportedExtentions0; JniDbServer (filters, sorts, search over that
 *   file); JniDbSocketServer (no socket: the socket path file holds the DB path for the scanner
 *   and the viewer); JniBookScanner (walks the white-listed folders for supported files and adds
 *   new ones); PbrlObjectsCache (key -> bytes, an append-only file with a size cap);
 *   JniThumbnailGenerator and JniBookThumbnail (a one-colour PNG cover, stored deflate).
 * Handles are small table indices (see jni_str.h). */
#define _GNU_SOURCE /* qsort_r */
#include "books_db.h"
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>

/* ------------------------------------------------------------------ extensions */

JNIEXPORT jobjectArray JNICALL Java_com_cyvevo_books_GlobalUtils_getSupportedExtentions0(JNIEnv *env, jclass c)
{
	jobjectArray a = (*env)->NewObjectArray(env, NEXTS, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i;
	for (i = 0; i < NEXTS; i++) (*env)->SetObjectArrayElement(env, a, i, jstr(env, EXTS[i][0]));
	return a;
}

/* ------------------------------------------------------------------ books database */

/* Re-reads the file when it changed; -1 when it cannot be read. */
static int db_refresh(db_t *db)
{
	struct stat st;
	int fd, r;
	if (stat(db->path, &st)) { db_clear(db); return -1; }
	if (same_file(&st, &db->st)) return 0;
	if ((fd = open(db->path, O_RDONLY)) < 0) return -1;
	flock(fd, LOCK_SH);
	r = db_read(db, fd);
	close(fd);
	return r;
}

static book_t *db_find_id(db_t *db, long long id)
{
	int i;
	for (i = 0; i < db->n; i++)
		if (db->b[i].id == id) return &db->b[i];
	return NULL;
}

/* Creates the file (and its folder) when absent and reads it into db; true when it is a books
 * database. */
static int db_ensure(db_t *db)
{
	int fd, ok;
	mkdirs_for(db->path);
	if ((fd = db_begin(db)) < 0) return 0;
	ok = db->st.st_size > 0 || pwrite(fd, DB_HEADER, strlen(DB_HEADER), 0) > 0;
	db_end(db, fd, 0);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_cyvevo_books_GlobalUtils_migrateDB0(JNIEnv *env, jclass c, jstring path)
{
	db_t db = {jutf8(env, path)};
	jboolean ok = db.path && db_ensure(&db);
	db_clear(&db);
	free(db.path);
	return ok;
}

/* ------------------------------------------------------------------ case-folded comparison */

/* Next code point of a UTF-8 string, lower-cased for ASCII, Latin-1, Greek and Cyrillic. */
static unsigned fold_next(const char **p)
{
	unsigned u = utf8_next(p);
	if ((u >= 'A' && u <= 'Z') || (u >= 0xC0 && u <= 0xDE && u != 0xD7) || (u >= 0x391 && u <= 0x3A9)
		|| (u >= 0x410 && u <= 0x42F))
		return u + 0x20;
	return u >= 0x400 && u < 0x410 ? u + 0x50 : u;
}

static int fold_cmp(const char *a, const char *b)
{
	a = a ? a : "";
	b = b ? b : "";
	while (*a && *b) {
		unsigned x = fold_next(&a), y = fold_next(&b);
		if (x != y) return x < y ? -1 : 1;
	}
	return !!*a - !!*b;
}

static int fold_starts(const char *s, const char *p)
{
	while (*p)
		if (!*s || fold_next(&s) != fold_next(&p)) return 0;
	return 1;
}

/* 1 when s starts with p (as folded text); with anywhere set, when s contains p. */
static int fold_has(const char *s, const char *p, int anywhere)
{
	s = s ? s : "";
	p = p ? p : "";
	for (;;) {
		if (fold_starts(s, p)) return 1;
		if (!anywhere || !*s) return 0;
		utf8_next(&s);
	}
}

/* ------------------------------------------------------------------ JniDbServer */

enum { F_TITLE, F_TYPE, F_FAVORITE, F_IN_PROGRESS, F_AUTHOR, F_GENRE, F_SERIES, F_DIRECTORY, F_WAS_OPEND };
enum { OP_MATCHES, OP_HAS_PREFIX, OP_CONTAINS };
enum { S_TITLE, S_AUTHOR, S_TIME_ADDED, S_TIME_OPENED, S_RATING };
#define MAXQ 16

typedef struct {
	db_t db;
	int nf, ns;
	struct { int type, op; char *val; } f[MAXQ];
	int sort[MAXQ][2];
	char *search;
} server_t;

static void *servers[HANDLES];

static void query_reset(server_t *s)
{
	while (s->nf) free(s->f[--s->nf].val);
	s->ns = 0;
	free(s->search);
	s->search = NULL;
}

/* FilterOp on a text field: MATCHES, HAS_PREFIX, CONTAINS (case-insensitive); NONE holds always. */
static int str_op(const char *field, int op, const char *val)
{
	return op == OP_MATCHES ? !fold_cmp(field, val) : op == OP_HAS_PREFIX || op == OP_CONTAINS
		? fold_has(field, val, op == OP_CONTAINS) : 1;
}

static int book_matches(server_t *s, book_t *b)
{
	int i, k, ok;
	for (i = 0; i < s->nf; i++) {
		int t = s->f[i].type, op = s->f[i].op;
		const char *v = s->f[i].val;
		switch (t) {
		case F_TITLE: ok = str_op(b->s[0], op, v); break;
		case F_TYPE: ok = str_op(b->s[2], op, v); break;
		case F_AUTHOR: ok = str_op(b->s[1], op, v); break;
		case F_GENRE: ok = str_op(b->s[3], op, v); break;
		case F_SERIES: ok = str_op(b->s[4], op, v); break;
		case F_FAVORITE: ok = b->fav; break;
		case F_IN_PROGRESS: ok = b->complete > 0 && b->complete < 1; break;
		case F_WAS_OPEND: ok = b->opened > 0; break;
		case F_DIRECTORY: /* the folder of any of the book's files */
			for (k = 0, ok = 0; k < b->npaths && !ok; k++) {
				char *d = strdup(b->paths[k]), *sl = strrchr(d, '/');
				if (sl) sl[sl == d] = 0;
				ok = str_op(d, op, v);
				free(d);
			}
			break;
		default: ok = 1;
		}
		if (!ok) return 0;
	}
	if (!s->search || !*s->search || fold_has(b->s[0], s->search, 1) || fold_has(b->s[1], s->search, 1))
		return 1;
	for (k = 0; k < b->npaths; k++) {
		const char *name = strrchr(b->paths[k], '/');
		if (fold_has(name ? name + 1 : b->paths[k], s->search, 1)) return 1;
	}
	return 0;
}

#define CMP(x, y) (((x) > (y)) - ((x) < (y)))

/* The sortings in the order they were added, then the id. */
static int book_cmp(const void *x, const void *y, void *arg)
{
	server_t *s = arg;
	const book_t *a = *(book_t *const *)x, *b = *(book_t *const *)y;
	int i, r = 0;
	for (i = 0; i < s->ns && !r; i++) {
		int t = s->sort[i][0];
		r = t == S_TITLE ? fold_cmp(a->s[0], b->s[0]) : t == S_AUTHOR ? fold_cmp(a->s[1], b->s[1])
			: t == S_TIME_ADDED ? CMP(a->added, b->added) : t == S_TIME_OPENED ? CMP(a->opened, b->opened)
			: t == S_RATING ? CMP(a->rating, b->rating) : 0;
		if (s->sort[i][1]) r = -r;
	}
	return r ? r : CMP(a->id, b->id);
}

/* The books of the current selection, sorted when asked; their number in *n, -1 when the file is unreadable. */
static book_t **select_books(server_t *s, int *n, int sorted)
{
	book_t **r;
	int i;
	*n = -1;
	if (!s || db_refresh(&s->db)) return NULL;
	r = malloc((s->db.n + 1) * sizeof *r);
	for (*n = i = 0; i < s->db.n; i++)
		if (book_matches(s, &s->db.b[i])) r[(*n)++] = &s->db.b[i];
	if (sorted) qsort_r(r, *n, sizeof *r, book_cmp, s);
	return r;
}

#define JDB(ret, name) JNIEXPORT ret JNICALL Java_com_cyvevo_books_dataholder_JniDbServer_##name
#define SERVER server_t *s = handle_get(servers, h)

JDB(jint, openDb0)(JNIEnv *env, jobject o, jstring path)
{
	server_t *s = calloc(1, sizeof *s);
	int h = 0;
	s->db.path = jutf8(env, path);
	if (s->db.path && db_ensure(&s->db) && !db_refresh(&s->db) && (h = handle_new(servers, s))) return h;
	db_clear(&s->db);
	free(s->db.path);
	free(s);
	return 0;
}

JDB(void, closeDb0)(JNIEnv *env, jobject o, jint h)
{
	server_t *s = handle_free(servers, h);
	if (!s) return;
	query_reset(s);
	db_clear(&s->db);
	free(s->db.path);
	free(s);
}

JDB(jboolean, startSelectionState0)(JNIEnv *env, jobject o, jint h)
{
	SERVER;
	if (!s) return JNI_FALSE;
	query_reset(s);
	return !db_refresh(&s->db);
}

JDB(jboolean, addFilter0)(JNIEnv *env, jobject o, jint h, jint type, jint op, jstring val)
{
	SERVER;
	if (!s || s->nf == MAXQ) return JNI_FALSE;
	s->f[s->nf].type = type;
	s->f[s->nf].op = op;
	s->f[s->nf++].val = jutf8(env, val);
	return JNI_TRUE;
}

JDB(jboolean, addSorting0)(JNIEnv *env, jobject o, jint h, jint type, jint dir)
{
	SERVER;
	if (!s || s->ns == MAXQ) return JNI_FALSE;
	s->sort[s->ns][0] = type;
	s->sort[s->ns++][1] = dir;
	return JNI_TRUE;
}

JDB(jboolean, setSearchCreteria0)(JNIEnv *env, jobject o, jint h, jstring text)
{
	SERVER;
	if (!s) return JNI_FALSE;
	free(s->search);
	s->search = jutf8(env, text);
	return JNI_TRUE;
}

/* len < 0 takes every book from offset on. */
JDB(jlongArray, getBookIdsForSelectionState0)(JNIEnv *env, jobject o, jint h, jint off, jint len)
{
	int n, i;
	book_t **r = select_books(handle_get(servers, h), &n, 1);
	jlongArray a;
	if (n < 0) return NULL;
	off = off < 0 ? 0 : off > n ? n : off;
	len = len < 0 || len > n - off ? n - off : len;
	a = (*env)->NewLongArray(env, len);
	for (i = 0; i < len; i++) (*env)->SetLongArrayRegion(env, a, i, 1, (jlong *)&r[off + i]->id);
	free(r);
	return a;
}

JDB(jint, getBooksCount0)(JNIEnv *env, jobject o, jint h)
{
	int n;
	free(select_books(handle_get(servers, h), &n, 0));
	return n;
}

/* The books with the given ids, in that order; unknown ids are left out. */
JDB(jobjectArray, getBooks0)(JNIEnv *env, jobject o, jint h, jlongArray ids)
{
	SERVER;
	jclass cls = (*env)->FindClass(env, "com/cyvevo/bookshelf/lib/BookT"), scls;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(JLjava/lang/String;Ljava/lang/String;"
		"Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
		"Ljava/lang/String;Ljava/lang/String;FJJIZF[Ljava/lang/String;I)V");
	jsize n = ids ? (*env)->GetArrayLength(env, ids) : 0, i, k, found = 0;
	jlong *id;
	book_t **bs;
	jobjectArray a;
	if (!s || !ctor || db_refresh(&s->db)) return NULL;
	scls = (*env)->FindClass(env, "java/lang/String");
	bs = malloc((n + 1) * sizeof *bs);
	if (n) {
		id = (*env)->GetLongArrayElements(env, ids, NULL);
		for (i = 0; i < n; i++)
			if ((bs[found] = db_find_id(&s->db, id[i]))) found++;
		(*env)->ReleaseLongArrayElements(env, ids, id, JNI_ABORT);
	}
	a = (*env)->NewObjectArray(env, found, cls, NULL);
	for (i = 0; i < found; i++) {
		book_t *b = bs[i];
		jvalue v[18];
		(*env)->PushLocalFrame(env, 32);
		v[0].j = b->id;
		for (k = 0; k < NSTR; k++) v[1 + k].l = jstr(env, b->s[k] ? b->s[k] : "");
		v[10].f = b->rating;
		v[11].j = b->added;
		v[12].j = b->opened;
		v[13].i = (jint)b->length;
		v[14].z = b->fav != 0;
		v[15].f = b->complete;
		v[16].l = (*env)->NewObjectArray(env, b->npaths, scls, NULL);
		for (k = 0; k < b->npaths; k++) (*env)->SetObjectArrayElement(env, v[16].l, k, jstr(env, b->paths[k]));
		v[17].i = b->errors;
		(*env)->SetObjectArrayElement(env, a, i, (*env)->PopLocalFrame(env, (*env)->NewObjectA(env, cls, ctor, v)));
	}
	free(bs);
	return a;
}

/* Forgets the file; a book left without files is removed. */
JDB(jboolean, fileWasDeleted0)(JNIEnv *env, jobject o, jint h, jstring path)
{
	SERVER;
	char *p = jutf8(env, path);
	int fd, k = 0;
	book_t *b = NULL;
	if (s && p && (fd = db_begin(&s->db)) >= 0) {
		if ((b = db_find_path(&s->db, p, &k))) {
			free(b->paths[k]);
			b->paths[k] = b->paths[--b->npaths];
			if (!b->npaths) {
				book_free(b);
				*b = s->db.b[--s->db.n];
			}
		}
		db_end(&s->db, fd, b != NULL);
	}
	free(p);
	return b != NULL;
}

/* BookTags codes 1..12: text tags, 10 rating, 11 favorite ("true"), 12 complete (0..1). */
JDB(jboolean, setTag0)(JNIEnv *env, jobject o, jint h, jlong id, jint tag, jstring val)
{
	SERVER;
	char *v = jutf8(env, val);
	int fd, ok = 0;
	book_t *b;
	if (s && tag >= 1 && tag <= 12 && (fd = db_begin(&s->db)) >= 0) {
		if ((ok = (b = db_find_id(&s->db, id)) != NULL)) {
			if (tag <= NSTR) { free(b->s[tag - 1]); b->s[tag - 1] = strdup(v ? v : ""); }
			else if (tag == 10) b->rating = v ? atof(v) : 0;
			else if (tag == 11) b->fav = v && !strcasecmp(v, "true");
			else b->complete = v ? atof(v) : 0;
		}
		db_end(&s->db, fd, ok);
	}
	free(v);
	return ok;
}

/* ------------------------------------------------------------------ JniDbSocketServer */

/* No socket protocol: the file at the socket path holds the database path, which is all the
 * scanner and the viewer need from it. */
static void *sockets[HANDLES];

JNIEXPORT jint JNICALL Java_com_cyvevo_books_dataholder_JniDbSocketServer_startListenFileServer0(JNIEnv *env,
	jobject o, jstring sock, jstring dbPath)
{
	char *s = jutf8(env, sock), *d = jutf8(env, dbPath);
	FILE *f;
	int h = 0;
	if (s && d) {
		mkdirs_for(s);
		if ((f = fopen(s, "w"))) {
			int ok = fprintf(f, "%s\n", d) > 0;
			if (!fclose(f) && ok && (h = handle_new(sockets, s))) s = NULL;
			else unlink(s);
		}
	}
	free(s);
	free(d);
	return h;
}

JNIEXPORT void JNICALL Java_com_cyvevo_books_dataholder_JniDbSocketServer_releseSocketServer0(JNIEnv *env,
	jobject o, jint h)
{
	char *s = handle_free(sockets, h);
	if (s) unlink(s);
	free(s);
}

/* ------------------------------------------------------------------ JniBookScanner */

typedef struct {
	char **white, **black;
	db_t db;
	int running, stop; /* atomics: stop0 and delScanner0 come from other threads */
} scanner_t;

static void *scanners[HANDLES];

/* Length of list entry p when it is path or one of its parents ("/" is the parent of all), else -1. */
static int path_prefix(const char *p, const char *path)
{
	size_t n = strlen(p);
	while (n > 1 && p[n - 1] == '/') n--;
	if (n == 1 && *p == '/') return 1;
	return !strncmp(p, path, n) && (path[n] == 0 || path[n] == '/') ? (int)n : -1;
}

static int longest_prefix(char **list, const char *path)
{
	int best = -1, n;
	for (; *list; list++)
		if ((n = path_prefix(*list, path)) > best) best = n;
	return best;
}

/* The most specific entry decides: a white-listed folder is scanned even below a black-listed one
 * (the black list {"/"} only keeps the scan inside the white-listed folders). */
static int path_allowed(scanner_t *s, const char *path)
{
	return longest_prefix(s->white, path) > longest_prefix(s->black, path);
}

typedef struct {
	JNIEnv *env;
	jobject cb;
	scanner_t *s;
	const char *fail;
	char **files;
	int n, cap, failed;
} scan_t;

static int stopped(scan_t *t)
{
	return t->failed || __atomic_load_n(&t->s->stop, __ATOMIC_SEQ_CST);
}

/* Calls the callback's method (sig "()V", "(I)V", "(II)V" or "(Ljava/lang/String;)V"); a Java
 * exception ends the scan and is left pending for the caller. */
static void callback(scan_t *t, const char *name, const char *sig, int a, int b, const char *str)
{
	JNIEnv *env = t->env;
	jmethodID m;
	if (!t->cb || t->failed) return;
	jclass cls = (*env)->GetObjectClass(env, t->cb);
	m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (m && sig[1] == 'L') {
		jstring js = jstr(env, str);
		(*env)->CallVoidMethod(env, t->cb, m, js);
		(*env)->DeleteLocalRef(env, js);
	} else if (m) {
		(*env)->CallVoidMethod(env, t->cb, m, a, b);
	}
	t->failed = (*env)->ExceptionCheck(env);
}

/* Collects the supported files of dir, then walks its sub-folders, so that the files of a
 * folder stay together. Symbolic links to folders are not followed. */
static void walk(scan_t *t, const char *dir)
{
	DIR *d = opendir(dir);
	struct dirent *e;
	char **subs = NULL;
	int nsubs = 0, i;
	struct stat st;
	if (!d) return;
	while (!stopped(t) && (e = readdir(d))) {
		char *p;
		if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
		if (asprintf(&p, "%s/%s", strcmp(dir, "/") ? dir : "", e->d_name) < 0) continue;
		if (!lstat(p, &st) && S_ISDIR(st.st_mode)) {
			subs = realloc(subs, (nsubs + 1) * sizeof(char *));
			subs[nsubs++] = p;
			continue;
		}
		if (ext_index(e->d_name) >= 0 && !stat(p, &st) && S_ISREG(st.st_mode) && strcmp(p, t->fail)
			&& path_allowed(t->s, p)) {
			if (t->n == t->cap) t->files = realloc(t->files, (t->cap = t->cap * 2 + 64) * sizeof(char *));
			t->files[t->n++] = p;
			if (t->n % 64 == 0) callback(t, "fsFoundFiles", "(I)V", t->n, 0, NULL);
		} else {
			free(p);
		}
	}
	closedir(d);
	for (i = 0; i < nsubs; i++) {
		if (!stopped(t) && path_allowed(t->s, subs[i])) walk(t, subs[i]);
		free(subs[i]);
	}
	free(subs);
}

/* Adds the pending files [from, to) that are still unknown, then reports how many were new. */
static void add_batch(scan_t *t, int from, int to)
{
	int fd, added = 0;
	if (from >= to || (fd = db_begin(&t->s->db)) < 0) return;
	for (; from < to; from++) added += db_add_file(&t->s->db, t->files[from]);
	db_end(&t->s->db, fd, added > 0);
	if (added) callback(t, "onFoundNewBooks", "(I)V", added, 0, NULL);
}

/* 1 when files[i] is the first of its folder (the walk keeps the files of a folder together). */
static int new_dir(char **files, int i)
{
	size_t n = strrchr(files[i], '/') - files[i];
	return !i || strrchr(files[i - 1], '/') - files[i - 1] != n || strncmp(files[i], files[i - 1], n);
}

JNIEXPORT jint JNICALL Java_com_cyvevo_bookscanner_lib_JniBookScanner_newScanner0(JNIEnv *env, jclass c,
	jint ptr, jobjectArray white, jobjectArray black, jobjectArray res, jstring sock)
{
	char *sp = jutf8(env, sock), line[4096];
	FILE *f = sp ? fopen(sp, "r") : NULL;
	scanner_t *s;
	int h;
	free(sp);
	/* the database path comes from the socket file the DB socket server wrote */
	if (!f) return 0;
	if (!fgets(line, sizeof line, f) || !*line) { fclose(f); return 0; }
	fclose(f);
	line[strcspn(line, "\n")] = 0;
	s = calloc(1, sizeof *s);
	s->db.path = strdup(line);
	s->white = jutf8_array(env, white);
	s->black = jutf8_array(env, black);
	if ((h = handle_new(scanners, s))) return h;
	free_array(s->white);
	free_array(s->black);
	free(s->db.path);
	free(s);
	return 0;
}

/* A running scan is stopped and waited for before the scanner goes. Returns the remaining handle. */
JNIEXPORT jint JNICALL Java_com_cyvevo_bookscanner_lib_JniBookScanner_delScanner0(JNIEnv *env, jclass c, jint h)
{
	scanner_t *s = handle_free(scanners, h);
	struct timespec ts = {0, 10000000};
	if (!s) return 0;
	__atomic_store_n(&s->stop, 1, __ATOMIC_SEQ_CST);
	while (__atomic_load_n(&s->running, __ATOMIC_SEQ_CST)) nanosleep(&ts, NULL);
	free_array(s->white);
	free_array(s->black);
	db_clear(&s->db);
	free(s->db.path);
	free(s);
	return 0;
}

/* Stops a running scan; a scanner that is not scanning is left as it is. */
JNIEXPORT void JNICALL Java_com_cyvevo_bookscanner_lib_JniBookScanner_stop0(JNIEnv *env, jobject o, jint h)
{
	scanner_t *s = handle_get(scanners, h);
	if (s && __atomic_load_n(&s->running, __ATOMIC_SEQ_CST)) __atomic_store_n(&s->stop, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_cyvevo_bookscanner_lib_JniBookScanner_scanFile0(JNIEnv *env, jobject o, jint h,
	jstring path)
{
	scanner_t *s = handle_get(scanners, h);
	char *p = jutf8(env, path);
	int fd;
	if (s && p && (fd = db_begin(&s->db)) >= 0) db_end(&s->db, fd, db_add_file(&s->db, p));
	free(p);
}

/* The file-system pass (fsScannerStart, fsFoundFiles..., fsScannerEnd), then the books pass
 * (onStartedScan(files, dirs) in the interface's order, onStartedScanDir/onStartedScanFile,
 * onFoundNewBooks per batch of new books), and onScanFinished, also after a stop. */
JNIEXPORT void JNICALL Java_com_cyvevo_bookscanner_lib_JniBookScanner_scan0(JNIEnv *env, jobject o, jint h,
	jstring fail, jobject cb)
{
	scanner_t *s = handle_get(scanners, h);
	char *failp = jutf8(env, fail);
	scan_t t = {env, cb, s, failp ? failp : ""};
	int i, k, dirs = 0, from = 0;
	if (!s) { free(failp); return; }
	__atomic_store_n(&s->stop, 0, __ATOMIC_SEQ_CST);
	__atomic_store_n(&s->running, 1, __ATOMIC_SEQ_CST);
	callback(&t, "fsScannerStart", "()V", 0, 0, NULL);
	for (i = 0; s->white[i] && !stopped(&t); i++) {
		struct stat st;
		for (k = 0; s->white[k]; k++) /* a root inside another root (or listed twice) is walked once */
			if (k != i && path_prefix(s->white[k], s->white[i]) >= 0
				&& (path_prefix(s->white[i], s->white[k]) < 0 || k < i)) break;
		if (!s->white[k] && path_allowed(s, s->white[i]) && !stat(s->white[i], &st) && S_ISDIR(st.st_mode))
			walk(&t, s->white[i]);
	}
	callback(&t, "fsFoundFiles", "(I)V", t.n, 0, NULL);
	callback(&t, "fsScannerEnd", "()V", 0, 0, NULL);
	for (i = 0; i < t.n; i++) dirs += new_dir(t.files, i);
	if (!stopped(&t)) callback(&t, "onStartedScan", "(II)V", t.n, dirs, NULL);
	for (i = 0; i < t.n && !stopped(&t); i++) {
		if (new_dir(t.files, i)) {
			char *d = strndup(t.files[i], strrchr(t.files[i], '/') - t.files[i]);
			add_batch(&t, from, i);
			from = i;
			callback(&t, "onStartedScanDir", "(Ljava/lang/String;)V", 0, 0, *d ? d : "/");
			free(d);
		}
		callback(&t, "onStartedScanFile", "(Ljava/lang/String;)V", 0, 0, t.files[i]);
		if (i + 1 - from >= 32) {
			add_batch(&t, from, i + 1);
			from = i + 1;
		}
	}
	add_batch(&t, from, i);
	callback(&t, "onScanFinished", "()V", 0, 0, NULL);
	for (i = 0; i < t.n; i++) free(t.files[i]);
	free(t.files);
	free(failp);
	__atomic_store_n(&s->running, 0, __ATOMIC_SEQ_CST);
}

/* Merges the books of an old database in this format into the new one (files not yet known);
 * returns the number of books copied, -1 when the old file is no books database. */
JNIEXPORT jint JNICALL Java_com_cyvevo_bookscanner_lib_JniBookScanner_copyOldDb0(JNIEnv *env, jobject o,
	jstring oldPath, jstring newPath)
{
	db_t old = {jutf8(env, oldPath)}, db = {jutf8(env, newPath)};
	int fd, i, n = -1;
	if (old.path && db.path && !db_refresh(&old) && db_ensure(&db) && (fd = db_begin(&db)) >= 0) {
		long long id = db_next_id(&db);
		for (i = 0, n = 0; i < old.n; i++) {
			book_t *b = &old.b[i], *nb;
			if (!b->npaths || db_find_path(&db, b->paths[0], NULL)) continue;
			nb = db_append(&db);
			*nb = *b;
			nb->id = id++;
			memset(b, 0, sizeof *b); /* the strings now belong to the new record */
			n++;
		}
		db_end(&db, fd, n > 0);
	}
	db_clear(&old);
	db_clear(&db);
	free(old.path);
	free(db.path);
	return n;
}

/* ------------------------------------------------------------------ PbrlObjectsCache */

/* File: "PBRC" and a generation (bumped when the file is compacted), then records of four
 * native-endian u32 (kind 0 put / 1 delete, key length, data length, version), key, data. Records
 * are appended under flock; every cache on the file reads what others appended before it answers.
 * Past maxMB the oldest entries are dropped until 3/4 of it is used. */
typedef struct { char *key; long long off; unsigned klen, dlen; } centry_t;
typedef struct {
	int fd;
	unsigned gen;
	long long known, max;
	centry_t *e;
	int n;
} cache_t;

static void *caches[HANDLES];

static int cache_find(cache_t *c, const char *key)
{
	int i;
	for (i = 0; i < c->n; i++)
		if (!strcmp(c->e[i].key, key)) return i;
	return -1;
}

static void cache_drop(cache_t *c, int i)
{
	free(c->e[i].key);
	c->e[i] = c->e[--c->n];
}

/* Brings the index up to date with the file (the caller holds the flock). */
static void cache_sync(cache_t *c)
{
	unsigned char h[8];
	unsigned r[4];
	struct stat st;
	if (pread(c->fd, h, 8, 0) != 8 || memcmp(h, "PBRC", 4) || fstat(c->fd, &st)) return;
	if (memcmp(h + 4, &c->gen, 4) || st.st_size < c->known) {
		while (c->n) cache_drop(c, 0);
		memcpy(&c->gen, h + 4, 4);
		c->known = 8;
	}
	while (c->known + 16 <= st.st_size && pread(c->fd, r, 16, c->known) == 16
		&& c->known + 16 + r[1] + (long long)r[2] <= st.st_size) {
		char *key = malloc(r[1] + 1);
		int i;
		key[pread(c->fd, key, r[1], c->known + 16) == r[1] ? r[1] : 0] = 0;
		if ((i = cache_find(c, key)) >= 0) cache_drop(c, i);
		if (r[0] == 0) {
			c->e = realloc(c->e, (c->n + 1) * sizeof *c->e);
			c->e[c->n++] = (centry_t){key, c->known, r[1], r[2]};
		} else {
			free(key);
		}
		c->known += 16 + r[1] + r[2];
	}
}

static int by_offset(const void *a, const void *b)
{
	return CMP(((const centry_t *)a)->off, ((const centry_t *)b)->off);
}

/* Drops the oldest entries until 3/4 of the cap is used and moves the rest down. */
static void cache_compact(cache_t *c)
{
	long long total = 0, pos = 8;
	int i, first = 0;
	qsort(c->e, c->n, sizeof *c->e, by_offset);
	for (i = 0; i < c->n; i++) total += 16 + c->e[i].klen + c->e[i].dlen;
	for (; first < c->n && total > c->max * 3 / 4; first++) {
		total -= 16 + c->e[first].klen + c->e[first].dlen;
		free(c->e[first].key);
	}
	memmove(c->e, c->e + first, (c->n -= first) * sizeof *c->e);
	for (i = 0; i < c->n; i++) {
		size_t sz = 16 + c->e[i].klen + c->e[i].dlen;
		char *b = malloc(sz);
		if (pread(c->fd, b, sz, c->e[i].off) == (ssize_t)sz && pwrite(c->fd, b, sz, pos) == (ssize_t)sz)
			c->e[i].off = pos;
		pos += sz;
		free(b);
	}
	c->gen++;
	if (ftruncate(c->fd, pos) == 0 && pwrite(c->fd, &c->gen, 4, 4) == 4) c->known = pos;
}

#define JOC(ret, name) JNIEXPORT ret JNICALL Java_com_cyvevo_books_dataholder_PbrlObjectsCache_##name
#define CACHE cache_t *c = handle_get(caches, h)

JOC(jint, create0)(JNIEnv *env, jobject o)
{
	cache_t *c = calloc(1, sizeof *c);
	int h = handle_new(caches, c);
	c->fd = -1;
	if (!h) free(c);
	return h;
}

JOC(jboolean, init0)(JNIEnv *env, jobject o, jint h, jstring path, jint maxMB)
{
	CACHE;
	char *p = jutf8(env, path);
	struct stat st;
	if (!c || !p || c->fd >= 0) { free(p); return c && c->fd >= 0; }
	mkdirs_for(p);
	c->fd = open(p, O_RDWR | O_CREAT, 0666);
	free(p);
	if (c->fd < 0) return JNI_FALSE;
	c->max = (long long)maxMB << 20;
	flock(c->fd, LOCK_EX);
	if (!fstat(c->fd, &st) && st.st_size < 8) {
		if (ftruncate(c->fd, 0) || pwrite(c->fd, "PBRC\1\0\0\0", 8, 0) != 8) st.st_size = -1;
	}
	cache_sync(c);
	flock(c->fd, LOCK_UN);
	return st.st_size >= 0;
}

static int cache_append(cache_t *c, unsigned kind, const char *key, const void *data, unsigned dlen, unsigned ver)
{
	unsigned r[4] = {kind, strlen(key), dlen, ver};
	struct stat st;
	Sb b = {0};
	int ok;
	sb_put(&b, r, 16);
	sb_put(&b, key, r[1]);
	sb_put(&b, data, dlen);
	ok = !fstat(c->fd, &st) && pwrite(c->fd, b.s, b.n, st.st_size) == (ssize_t)b.n;
	free(b.s);
	cache_sync(c);
	return ok;
}

JOC(jboolean, put0)(JNIEnv *env, jobject o, jint h, jstring key, jbyteArray data, jint ver)
{
	CACHE;
	char *k = jutf8(env, key);
	int ok = 0;
	if (c && c->fd >= 0 && k && data) {
		jsize n = (*env)->GetArrayLength(env, data);
		jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
		flock(c->fd, LOCK_EX);
		cache_sync(c);
		ok = cache_append(c, 0, k, d, n, ver);
		if (c->known > c->max) cache_compact(c);
		flock(c->fd, LOCK_UN);
		(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	}
	free(k);
	return ok;
}

/* Index of key after a sync under a shared lock (the lock is kept), or -1. */
static int cache_lookup(cache_t *c, JNIEnv *env, jstring key)
{
	char *k = jutf8(env, key);
	int i = -1;
	if (c && c->fd >= 0 && k) {
		flock(c->fd, LOCK_SH);
		cache_sync(c);
		i = cache_find(c, k);
	}
	free(k);
	return i;
}

JOC(jbyteArray, get0)(JNIEnv *env, jobject o, jint h, jstring key)
{
	CACHE;
	int i = cache_lookup(c, env, key);
	jbyteArray a = NULL;
	if (i >= 0) {
		centry_t *e = &c->e[i];
		char *b = malloc(e->dlen + 1);
		if (pread(c->fd, b, e->dlen, e->off + 16 + e->klen) == e->dlen) {
			a = (*env)->NewByteArray(env, e->dlen);
			(*env)->SetByteArrayRegion(env, a, 0, e->dlen, (jbyte *)b);
		}
		free(b);
	}
	if (c && c->fd >= 0) flock(c->fd, LOCK_UN);
	return a;
}

JOC(jboolean, exist0)(JNIEnv *env, jobject o, jint h, jstring key)
{
	CACHE;
	int i = cache_lookup(c, env, key);
	if (c && c->fd >= 0) flock(c->fd, LOCK_UN);
	return i >= 0;
}

JOC(jboolean, delete0)(JNIEnv *env, jobject o, jint h, jstring key)
{
	CACHE;
	char *k = jutf8(env, key);
	int ok = 0;
	if (c && c->fd >= 0 && k) {
		flock(c->fd, LOCK_EX);
		cache_sync(c);
		ok = cache_find(c, k) >= 0 && cache_append(c, 1, k, "", 0, 0);
		flock(c->fd, LOCK_UN);
	}
	free(k);
	return ok;
}

JOC(jboolean, flash0)(JNIEnv *env, jobject o, jint h)
{
	CACHE;
	return c && c->fd >= 0 && !fsync(c->fd);
}

JOC(void, release0)(JNIEnv *env, jobject o, jint h)
{
	cache_t *c = handle_free(caches, h);
	if (!c) return;
	if (c->fd >= 0) close(c->fd);
	while (c->n) cache_drop(c, 0);
	free(c->e);
	free(c);
}

/* ------------------------------------------------------------------ covers */

static unsigned crc32_of(const unsigned char *p, size_t n)
{
	unsigned c = ~0u;
	int k;
	while (n--)
		for (c ^= *p++, k = 0; k < 8; k++) c = c & 1 ? 0xEDB88320u ^ (c >> 1) : c >> 1;
	return ~c;
}

static void put_be32(Sb *b, unsigned v)
{
	unsigned char t[4] = {v >> 24, v >> 16, v >> 8, v};
	sb_put(b, t, 4);
}

static void png_chunk(Sb *b, const char *type, const void *data, size_t n)
{
	size_t at;
	put_be32(b, n);
	at = b->n;
	sb_put(b, type, 4);
	sb_put(b, data, n);
	put_be32(b, crc32_of((unsigned char *)b->s + at, n + 4));
}

/* A w x h PNG in one colour: 1-bit palette image, zlib stream of stored deflate blocks. */
static jbyteArray cover_png(JNIEnv *env, int w, int h, const unsigned char rgb[3])
{
	size_t row = 1 + (w + 7) / 8, raw = row * h, off;
	unsigned char ihdr[13] = {w >> 24, w >> 16, w >> 8, w, h >> 24, h >> 16, h >> 8, h, 1, 3, 0, 0, 0};
	Sb z = {0}, png = {0};
	jbyteArray r;
	char *zeros = calloc(1, 65535);
	sb_put(&z, "\x78\x01", 2);
	for (off = 0; off < raw; off += 65535) {
		unsigned n = raw - off < 65535 ? raw - off : 65535;
		unsigned char hd[5] = {off + n >= raw, n, n >> 8, ~n, ~n >> 8};
		sb_put(&z, hd, 5);
		sb_put(&z, zeros, n);
	}
	put_be32(&z, (unsigned)(raw % 65521) << 16 | 1); /* adler32 of zero bytes */
	sb_put(&png, "\x89PNG\r\n\x1a\n", 8);
	png_chunk(&png, "IHDR", ihdr, 13);
	png_chunk(&png, "PLTE", rgb, 3);
	png_chunk(&png, "IDAT", z.s, z.n);
	png_chunk(&png, "IEND", "", 0);
	r = (*env)->NewByteArray(env, png.n);
	(*env)->SetByteArrayRegion(env, r, 0, png.n, (jbyte *)png.s);
	free(zeros);
	free(z.s);
	free(png.s);
	return r;
}

typedef struct { int w, h; } thumb_t;
static void *thumbs[HANDLES];

/* The cover of a book file: its colour comes from the file name; null when there is no file. */
static jbyteArray cover_of(JNIEnv *env, int h, jstring path)
{
	thumb_t *t = handle_get(thumbs, h);
	char *p = jutf8(env, path), *name;
	unsigned hash = 2166136261u;
	unsigned char rgb[3];
	struct stat st;
	jbyteArray r = NULL;
	if (t && p && !stat(p, &st) && S_ISREG(st.st_mode)) {
		for (name = strrchr(p, '/') ? strrchr(p, '/') + 1 : p; *name; name++) hash = (hash ^ (unsigned char)*name) * 16777619u;
		rgb[0] = 48 + (hash & 127);
		rgb[1] = 48 + (hash >> 8 & 127);
		rgb[2] = 48 + (hash >> 16 & 127);
		r = cover_png(env, t->w, t->h, rgb);
	}
	free(p);
	return r;
}

static jint thumb_new(int w, int h)
{
	thumb_t *t;
	int r;
	if (w <= 0 || h <= 0) return 0;
	t = malloc(sizeof *t);
	*t = (thumb_t){w, h};
	if (!(r = handle_new(thumbs, t))) free(t);
	return r;
}

JNIEXPORT jint JNICALL Java_com_cyvevo_books_dataholder_JniThumbnailGenerator_createThumbnailGenerator0(JNIEnv *env,
	jobject o, jint w, jint h, jstring res)
{
	return thumb_new(w, h);
}

JNIEXPORT jbyteArray JNICALL Java_com_cyvevo_books_dataholder_JniThumbnailGenerator_createThumbnail0(JNIEnv *env,
	jobject o, jint h, jstring path)
{
	return cover_of(env, h, path);
}

JNIEXPORT void JNICALL Java_com_cyvevo_books_dataholder_JniThumbnailGenerator_releseThumbnailGenerator0(JNIEnv *env,
	jobject o, jint h)
{
	free(handle_free(thumbs, h));
}

#define JBT(ret, name) JNIEXPORT ret JNICALL Java_com_cyvevo_bookshelf_lib_JniBookThumbnail_##name

/* A handle passed in is kept (with the new size). */
JBT(jint, newThumbnail0)(JNIEnv *env, jobject o, jint ptr, jint w, jint h, jobjectArray res)
{
	thumb_t *t = handle_get(thumbs, ptr);
	if (t && w > 0 && h > 0) { *t = (thumb_t){w, h}; return ptr; }
	return thumb_new(w, h);
}

JBT(void, deleteThumbnail0)(JNIEnv *env, jobject o, jint h) { free(handle_free(thumbs, h)); }
JBT(jbyteArray, getThumbnail0)(JNIEnv *env, jobject o, jint h, jstring path) { return cover_of(env, h, path); }
/* Covers are made on request and kept nowhere, so there is no cache to flush or to size. */
JBT(void, flash0)(JNIEnv *env, jobject o, jint h) {}
JBT(void, setMemoryCache0)(JNIEnv *env, jobject o, jint h, jint size, jint mem) {}
JBT(void, setDirectoryCache0)(JNIEnv *env, jobject o, jint h, jstring dir, jint size, jint mem) {}
