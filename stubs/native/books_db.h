/* The books database file of the native stand-ins, kept by the bookshelf stand-in (its JniDbServer
 * and scanner) and written by the viewer stand-in (the books it opens): header "#PBDB 1", then one
 * book a line, tab-separated, with \\ \t \n \r escaped: id, title, author, mime, genres, series,
 * isbn, publisher, publish year, annotation, rating, time added, time opened (unix seconds, 0 =
 * never), file length, favorite 0/1, complete 0..1, error count, then one or more paths.
 * Changes run under flock (db_begin/db_end). */
#ifndef BOOKS_DB_H
#define BOOKS_DB_H

#include "jni_str.h"
#include <fcntl.h>
#include <strings.h>
#include <sys/file.h>
#include <time.h>
#include <unistd.h>

/* ------------------------------------------------------------------ extensions */

static const char *const EXTS[][2] = {
	{"fb2.zip", "application/x-zip-compressed-fb2"}, {"epub", "application/epub+zip"},
	{"fb2", "application/x-fictionbook+xml"}, {"txt", "text/plain"}, {"pdf", "application/pdf"},
	{"djvu", "image/vnd.djvu"}, {"djv", "image/vnd.djvu"}, {"rtf", "application/rtf"},
	{"mobi", "application/x-mobipocket-ebook"}, {"prc", "application/x-mobipocket-ebook"},
	{"html", "text/html"}, {"htm", "text/html"},
};
#define NEXTS (int)(sizeof EXTS / sizeof EXTS[0])

/* Index in EXTS of the file name's extension (case-insensitive), or -1. */
static int ext_index(const char *name)
{
	size_t len = strlen(name), n;
	int i;
	for (i = 0; i < NEXTS; i++)
		if ((n = strlen(EXTS[i][0])) < len && name[len - n - 1] == '.' && !strcasecmp(name + len - n, EXTS[i][0]))
			return i;
	return -1;
}

/* ------------------------------------------------------------------ text buffer */

static void sb_esc(Sb *b, const char *s)
{
	sb_put(b, "\t", 1);
	for (; s && *s; s++) {
		const char *e = *s == '\\' ? "\\\\" : *s == '\t' ? "\\t" : *s == '\n' ? "\\n" : *s == '\r' ? "\\r" : NULL;
		sb_put(b, e ? e : s, e ? 2 : 1);
	}
}

/* ------------------------------------------------------------------ books database */

#define NSTR 9 /* title, author, mime, genres, series, isbn, publisher, publish year, annotation */
#define DB_HEADER "#PBDB 1\n"

typedef struct {
	long long id, added, opened, length;
	char *s[NSTR];
	double rating, complete;
	int fav, errors, npaths;
	char **paths;
} book_t;

typedef struct {
	char *path;
	struct stat st;
	book_t *b;
	int n;
} db_t;

static void book_free(book_t *b)
{
	int i;
	for (i = 0; i < NSTR; i++) free(b->s[i]);
	for (i = 0; i < b->npaths; i++) free(b->paths[i]);
	free(b->paths);
}

static void db_clear(db_t *db)
{
	int i;
	for (i = 0; i < db->n; i++) book_free(&db->b[i]);
	free(db->b);
	db->b = NULL;
	db->n = 0;
	memset(&db->st, 0, sizeof db->st);
}

static book_t *db_append(db_t *db)
{
	db->b = realloc(db->b, (db->n + 1) * sizeof(book_t));
	memset(&db->b[db->n], 0, sizeof(book_t));
	return &db->b[db->n++];
}

static char *unescape(char *s)
{
	char *r = s, *w = s;
	for (; *s; s++)
		*w++ = *s != '\\' || !s[1] ? *s : *++s == 't' ? '\t' : *s == 'n' ? '\n' : *s == 'r' ? '\r' : *s;
	*w = 0;
	return r;
}

/* Loads the whole file from fd; -1 when it is not a books database (an empty file is one). */
static int db_read(db_t *db, int fd)
{
	struct stat st;
	char *buf, *line, *next;
	fstat(fd, &st);
	buf = malloc(st.st_size + 1);
	buf[pread(fd, buf, st.st_size, 0) == st.st_size ? st.st_size : 0] = 0;
	db_clear(db);
	if (*buf && strncmp(buf, DB_HEADER, strlen(DB_HEADER))) { free(buf); return -1; }
	for (line = *buf ? buf + strlen(DB_HEADER) : buf; *line; line = next) {
		char *f[64];
		int n = 0, i;
		if ((next = strchr(line, '\n'))) *next++ = 0;
		else next = line + strlen(line);
		for (f[n++] = line; n < 64 && (f[n] = strchr(f[n - 1], '\t')); n++) *f[n]++ = 0;
		if (n < 18) continue;
		book_t *b = db_append(db);
		b->id = atoll(f[0]);
		for (i = 0; i < NSTR; i++) b->s[i] = strdup(unescape(f[1 + i]));
		b->rating = atof(f[10]);
		b->added = atoll(f[11]);
		b->opened = atoll(f[12]);
		b->length = atoll(f[13]);
		b->fav = atoi(f[14]);
		b->complete = atof(f[15]);
		b->errors = atoi(f[16]);
		b->paths = malloc((n - 17) * sizeof(char *));
		for (i = 17; i < n; i++) b->paths[b->npaths++] = strdup(unescape(f[i]));
	}
	free(buf);
	stat_keep(&db->st, &st);
	return 0;
}

/* Starts a change: the file stays locked (and up to date in db) until db_end. -1 on failure. */
static int db_begin(db_t *db)
{
	struct stat st;
	int fd = open(db->path, O_RDWR | O_CREAT, 0666);
	if (fd < 0) return -1;
	flock(fd, LOCK_EX);
	fstat(fd, &st);
	if (!same_file(&st, &db->st) && db_read(db, fd)) { close(fd); return -1; }
	return fd;
}

/* Ends a change, writing the records back when write is set. */
static void db_end(db_t *db, int fd, int write)
{
	Sb b = {0};
	int i, k;
	if (write) {
		sb_put(&b, DB_HEADER, strlen(DB_HEADER));
		for (i = 0; i < db->n; i++) {
			book_t *r = &db->b[i];
			sb_fmt(&b, "%lld", r->id);
			for (k = 0; k < NSTR; k++) sb_esc(&b, r->s[k]);
			sb_fmt(&b, "\t%g\t%lld\t%lld\t%lld\t%d\t%g\t%d", r->rating, r->added, r->opened, r->length,
				r->fav, r->complete, r->errors);
			for (k = 0; k < r->npaths; k++) sb_esc(&b, r->paths[k]);
			sb_put(&b, "\n", 1);
		}
		struct stat st;
		if (ftruncate(fd, 0) == 0 && pwrite(fd, b.s, b.n, 0) == (ssize_t)b.n && !fstat(fd, &st)) stat_keep(&db->st, &st);
		else memset(&db->st, 0, sizeof db->st);
		free(b.s);
	}
	close(fd);
}

static book_t *db_find_path(db_t *db, const char *path, int *which)
{
	int i, k;
	for (i = 0; i < db->n; i++)
		for (k = 0; k < db->b[i].npaths; k++)
			if (!strcmp(db->b[i].paths[k], path)) { if (which) *which = k; return &db->b[i]; }
	return NULL;
}

/* One more than the highest id in db. */
static long long db_next_id(db_t *db)
{
	long long id = 0;
	for (int i = 0; i < db->n; i++) if (db->b[i].id > id) id = db->b[i].id;
	return id + 1;
}

/* Adds the book file at path (inside db_begin/db_end) unless it is known; 1 when added. Title: the
 * file name without its extension; the mime type follows the extension. */
static int db_add_file(db_t *db, const char *path)
{
	const char *name = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
	int e = ext_index(name);
	struct stat st;
	if (e < 0 || stat(path, &st) || !S_ISREG(st.st_mode) || db_find_path(db, path, NULL)) return 0;
	long long id = db_next_id(db);
	book_t *b = db_append(db);
	b->id = id;
	b->s[0] = strndup(name, strlen(name) - strlen(EXTS[e][0]) - 1);
	b->s[2] = strdup(EXTS[e][1]);
	b->added = time(NULL);
	b->length = st.st_size;
	b->paths = malloc(sizeof(char *));
	b->paths[b->npaths++] = strdup(path);
	return 1;
}

#endif
