/* pbbookviewer_jni: plain stand-in for the (unavailable) book rendering engine behind
 * com.cyvevo.bookviewer.lib. It is not the engine; it does this, computed from the book file:
 * - a book is read as text (UTF-8, else Latin-1; zip or binary files keep only printable ASCII;
 *   HTML/FB2 markup and an FB2's <description> are dropped), wrapped into lines and screens from
 *   the screen size and font size; documents count fixed "pages" of 1024 characters, one
 *   section; locations are "pbr:/visual?page=<0-based page>&offs=<char offset>"
 *   ("pbr:/page?page=N&vert=F" is read too);
 * - screen images are the background colour with a dark bar over every word of each line;
 * - search (case-insensitive, whole words on request), text selections, http links and the
 *   markup's <a href="#id"> links to an element's id (type="note": footnotes), <a href="x.html">
 *   links to the book's HTML files (served over HTTP on 127.0.0.1:45068 while the book is open),
 *   a TOC from heading-like lines, page crops, bookmarks kept in <profile>/bookmarks/<hash>.json;
 * - recent books in <profile>/last-books.txt and the books database (books_db.h; a book it does
 *   not hold is recorded as the scanner records it); settings: app.* in <res>/settings-app.ini over
 *   settings-app-dflt.ini (shared with the core stand-in, re-read when changed, written through),
 *   prf.* / lib.* in <profile>/settings-prf.ini / settings-lib.ini, doc.* per book in
 *   <profile>/docs/<hash>.ini, all over the defaults in <res>/settings-prf-dflt.ini;
 * - callbacks to Java are queued and delivered by process0 (the UI thread), except the close
 *   notifications, which closeDocument0 sends at once.
 * Handles are indices into one object table (0 = none). */
#define _GNU_SOURCE
#include "books_db.h"
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <sys/file.h>
#include <sys/socket.h>
#include <unistd.h>

#define PAGE_CHARS 1024
#define F(cls, ret, name) JNIEXPORT ret JNICALL Java_com_cyvevo_bookviewer_lib_##cls##_##name
#define MIN(a, b) ((a) < (b) ? (a) : (b))
#define MAX(a, b) ((a) > (b) ? (a) : (b))

static pthread_mutex_t mx = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static void lock(void) { pthread_mutex_lock(&mx); }

static void push(int **a, int *n, int v) { *a = realloc(*a, (*n + 1) * sizeof(int)); (*a)[(*n)++] = v; }
static void pull(int *a, int *n, int v)
{
	for (int i = 0; i < *n; i++)
		if (a[i] == v) { memmove(a + i, a + i + 1, (--*n - i) * sizeof(int)); return; }
}

static char *slurp(const char *path, long *len)
{
	FILE *f = fopen(path, "rb");
	long n;
	char *b;
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	fseek(f, 0, SEEK_SET);
	b = malloc(n > 0 ? n + 1 : 1);
	n = n > 0 ? (long)fread(b, 1, n, f) : 0;
	b[n] = 0;
	fclose(f);
	if (len) *len = n;
	return b;
}

/* ------------------------------------------------------------------ strings */
/* C strings -> Java String[]. */
static jobjectArray jstr_array(JNIEnv *env, char **s, int n)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++) {
		jstring js = jstr(env, s[i]);
		(*env)->SetObjectArrayElement(env, a, i, js);
		(*env)->DeleteLocalRef(env, js);
	}
	return a;
}

static void sb_json(Sb *b, const char *s)
{
	sb_str(b, "\"");
	for (; *s; s++)
		if (*s == '"' || *s == '\\') sb_fmt(b, "\\%c", *s);
		else if ((unsigned char)*s < 0x20) sb_fmt(b, "\\u%04x", *s);
		else sb_put(b, s, 1);
	sb_str(b, "\"");
}

/* Value of a string key in a flat JSON object (escapes decoded to UTF-8), or NULL. */
static char *json_str(const char *js, const char *key)
{
	char pat[64];
	const char *p;
	Sb b = {0};
	snprintf(pat, sizeof pat, "\"%s\"", key);
	if (!js || !(p = strstr(js, pat))) return NULL;
	for (p += strlen(pat); *p == ' ' || *p == ':'; p++) ;
	if (*p++ != '"') return NULL;
	sb_str(&b, "");
	for (; *p && *p != '"'; p++) {
		char c = *p;
		if (c == '\\' && p[1]) {
			c = *++p;
			if (c == 'u' && strlen(p) >= 5) {
				unsigned u = strtoul((char[5]){p[1], p[2], p[3], p[4], 0}, NULL, 16);
				char o[4];
				sb_put(&b, o, utf8_put(o, u) - o);
				p += 4;
				continue;
			}
			c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
		}
		sb_put(&b, &c, 1);
	}
	return b.s;
}

/* ------------------------------------------------------------------ key/value files */
typedef struct { char **k, **v; int n; } Kvs;
static int kv_find(Kvs *m, const char *k)
{
	for (int i = 0; i < m->n; i++)
		if (!strcmp(m->k[i], k)) return i;
	return -1;
}
static const char *kv_get(Kvs *m, const char *k) { int i = kv_find(m, k); return i < 0 ? NULL : m->v[i]; }
static void kv_set(Kvs *m, const char *k, const char *v)
{
	int i = kv_find(m, k);
	if (i < 0) {
		m->k = realloc(m->k, (m->n + 1) * sizeof(char *));
		m->v = realloc(m->v, (m->n + 1) * sizeof(char *));
		i = m->n++;
		m->k[i] = strdup(k);
		m->v[i] = NULL;
	}
	free(m->v[i]);
	m->v[i] = strdup(v ? v : "");
	for (char *c = m->v[i]; *c; c++)
		if (*c == '\n' || *c == '\r') *c = ' ';
}
static void kv_del(Kvs *m, const char *k)
{
	int i = kv_find(m, k);
	if (i < 0) return;
	free(m->k[i]);
	free(m->v[i]);
	m->n--;
	memmove(m->k + i, m->k + i + 1, (m->n - i) * sizeof(char *));
	memmove(m->v + i, m->v + i + 1, (m->n - i) * sizeof(char *));
}
static void kv_clear(Kvs *m)
{
	for (int i = 0; i < m->n; i++) { free(m->k[i]); free(m->v[i]); }
	free(m->k);
	free(m->v);
	memset(m, 0, sizeof *m);
}
static void kv_parse(Kvs *m, char *b)
{
	char *sv, *eq;
	for (char *l = strtok_r(b, "\n", &sv); l; l = strtok_r(NULL, "\n", &sv)) {
		l = trim(l);
		if (*l == '#' || *l == ';' || *l == '[' || !(eq = strchr(l, '='))) continue;
		*eq = 0;
		kv_set(m, trim(l), trim(eq + 1));
	}
}
static void kv_load(Kvs *m, const char *path)
{
	char *b = slurp(path, NULL);
	if (b) kv_parse(m, b);
	free(b);
}
static void kv_text(Kvs *m, Sb *b)
{
	sb_str(b, "");
	for (int i = 0; i < m->n; i++) sb_fmt(b, "%s=", m->k[i]), sb_str(b, m->v[i]), sb_str(b, "\n");
}
static void kv_save(Kvs *m, const char *path)
{
	Sb b = {0};
	FILE *f;
	kv_text(m, &b);
	mkdirs_for(path);
	if ((f = fopen(path, "w"))) { fputs(b.s, f); fclose(f); }
	free(b.s);
}

/* ------------------------------------------------------------------ objects and events */
enum { K_LIB = 1, K_DOC, K_SMGR, K_IMG, K_SEL, K_SRCH, K_BM, K_TOC };
typedef struct { int kind, refs, lib, ui; void *p; } Obj; /* ui: freed once Java lets go */
#define NTAB 65536 /* fixed, so getters without the lock never see it move */
static Obj tab[NTAB];
static int nused, htop, hmax; /* hmax: highest handle given out */

typedef struct {
	char *path, hash[17], *title, *ext;
	jchar *t;
	int n, npages, toc_root, *toc, ntoc, *bms, nbm, bm_next;
	uint16_t *crop; /* per page -3 (all), -2 (even), -1 (odd), 0..: has, left, top, right, bottom margins */
	Kvs vals, tags; /* doc.* set for this book / computed from it */
	struct { int a, b, kind, off; char *id; } *lk; /* markup links: text a..b, target offset */
	struct { int off; char *id; } *ids;
	int nlk, nid;
} Doc;
typedef struct {
	int doc, mode, scale, exit, w, h, cw, lh, ml, mt, cols, lps, nl, nscr, cur, cury, tgt, negid;
	int *ls, *ll, *imgs, nimg, *sels, nsel, stlsz;
	float spage, font;
	unsigned char *stl;
} Smgr;
typedef struct { int smgr, scrn; } Img;
typedef struct { int smgr, key, a, b, done, shot, srch, bm, set[2], off[2], pos[2][3]; } Sel;
typedef struct { int smgr, plen, word, *sels, nsel; jchar *pat; } Srch;
typedef struct { int doc, index, imglen; char *json; unsigned char *img; } Bm;
typedef struct { int doc, off, tlen, *ch, nch; jchar *txt; } Toc;

enum { E_STATE, E_IMG, E_SEL, E_LINKS, E_POS, E_OBJ, E_BUSY, E_ERR };
typedef struct { int t, h1, h2, a, b, c, d; float pg; char *msg; } Ev;
static Ev *evq;
static int nev, g_notify;

static jobject g_jw;
static jmethodID m_proc, m_state, m_objc, m_busy, m_img, m_sel, m_links, m_pos, m_err;
static int g_lib, g_doc, g_dpi = 160, g_depth = 2;
static int g_hits; /* search hits are numbered for the whole run: a key names one selection only */
static char *g_prof, *g_res, g_appf[4096];
static struct stat g_appst;
static Kvs g_dflt, g_app, g_prf, g_lib_kv;

static void post(int t, int h1, int h2, int a, int b, int c, int d, float pg, const char *msg)
{
	evq = realloc(evq, (nev + 1) * sizeof(Ev));
	evq[nev++] = (Ev){t, h1, h2, a, b, c, d, pg, msg ? strdup(msg) : NULL};
	g_notify = 1;
}
static void purge(int h)
{
	int j = 0;
	for (int i = 0; i < nev; i++)
		if (evq[i].h1 == h || evq[i].h2 == h) free(evq[i].msg);
		else evq[j++] = evq[i];
	nev = j;
}

/* Unlocks; if events were queued, asks Java (processMsgCallback) to run process0. */
static void leave(JNIEnv *env)
{
	int n = g_notify && g_jw;
	g_notify = 0;
	pthread_mutex_unlock(&mx);
	if (n && !(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, g_jw, m_proc);
}

static int obj_new(int kind, void *p, int ui)
{
	int h = htop;
	if (nused >= NTAB - 2) return 0;
	do h = h + 1 >= NTAB ? 1 : h + 1; while (tab[h].kind); /* round robin: a freed handle comes back late */
	htop = h, hmax = MAX(hmax, h);
	nused++;
	tab[h] = (Obj){kind, 0, 1, ui, p};
	return h;
}
static int valid(int h) { return h > 0 && h < NTAB && tab[h].kind; }
static void *get(int h, int kind) { return valid(h) && tab[h].kind == kind ? tab[h].p : NULL; }
static void *live(int h, int kind) { return get(h, kind) && tab[h].lib ? tab[h].p : NULL; }
static void drop(int h);

/* Drops the matches of a search; Java drops them on the change notice. */
static void srch_clear(Srch *r)
{
	while (r->nsel > 0) {
		int sh = r->sels[--r->nsel];
		Sel *x = get(sh, K_SEL);
		if (!x) continue;
		x->srch = 0;
		post(E_OBJ, x->smgr, sh, 7, 0, 0, 0, 0, NULL);
		drop(sh);
	}
}

static void obj_free(int h)
{
	Obj o = tab[h];
	tab[h].kind = 0;
	nused--;
	purge(h);
	if (o.kind == K_DOC) {
		Doc *d = o.p;
		free(d->path); free(d->title); free(d->ext); free(d->t); free(d->toc); free(d->bms); free(d->crop);
		for (int k = 0; k < d->nlk; k++) free(d->lk[k].id);
		for (int k = 0; k < d->nid; k++) free(d->ids[k].id);
		free(d->lk); free(d->ids);
		kv_clear(&d->vals);
		kv_clear(&d->tags);
	} else if (o.kind == K_SMGR) { /* the layout block stays: Java may still hold its ByteBuffer */
		Smgr *s = o.p;
		free(s->ls); free(s->ll); free(s->imgs); free(s->sels);
	} else if (o.kind == K_IMG) {
		Smgr *s = get(((Img *)o.p)->smgr, K_SMGR);
		if (s) pull(s->imgs, &s->nimg, h);
	} else if (o.kind == K_SEL) {
		Sel *x = o.p;
		Smgr *s = get(x->smgr, K_SMGR);
		Srch *r = get(x->srch, K_SRCH);
		if (s) pull(s->sels, &s->nsel, h);
		if (r) pull(r->sels, &r->nsel, h);
	} else if (o.kind == K_SRCH) { /* its matches die with it */
		Srch *r = o.p;
		srch_clear(r);
		free(r->sels); free(r->pat);
	} else if (o.kind == K_BM) {
		free(((Bm *)o.p)->json); free(((Bm *)o.p)->img);
	} else if (o.kind == K_TOC) {
		free(((Toc *)o.p)->txt); free(((Toc *)o.p)->ch);
	}
	free(o.p);
}
/* The library lets go of an object; it goes once Java holds it no more. */
static void drop(int h)
{
	if (!valid(h)) return;
	tab[h].lib = 0;
	if (tab[h].refs <= 0) obj_free(h);
}

/* ------------------------------------------------------------------ properties */
static void app_read(int fd) /* under the file lock */
{
	struct stat st;
	ssize_t n;
	fstat(fd, &st);
	char *b = malloc(st.st_size + 1);
	n = pread(fd, b, st.st_size, 0);
	b[n > 0 ? n : 0] = 0;
	kv_clear(&g_app);
	kv_parse(&g_app, b);
	free(b);
	g_appst = st;
}
static void ini_refresh(void) /* app.* is shared with the core stand-in: re-read when it changed */
{
	struct stat st;
	int fd;
	if (!*g_appf || stat(g_appf, &st)) return;
	if (st.st_ino == g_appst.st_ino && st.st_size == g_appst.st_size && st.st_mtim.tv_sec == g_appst.st_mtim.tv_sec
		&& st.st_mtim.tv_nsec == g_appst.st_mtim.tv_nsec) return;
	if ((fd = open(g_appf, O_RDONLY)) < 0) return;
	flock(fd, LOCK_SH);
	app_read(fd);
	close(fd);
}
/* Lock, re-read, change (NULL value removes), rewrite: the protocol of the core stand-in. */
static void app_write(const char *k, const char *v)
{
	int fd = *g_appf ? open(g_appf, O_RDWR | O_CREAT, 0666) : -1;
	Sb b = {0};
	if (fd < 0) return;
	flock(fd, LOCK_EX);
	app_read(fd);
	if (v) kv_set(&g_app, k, v);
	else kv_del(&g_app, k);
	kv_text(&g_app, &b);
	if (ftruncate(fd, 0) == 0 && pwrite(fd, b.s, b.n, 0) == (ssize_t)b.n) fstat(fd, &g_appst);
	free(b.s);
	close(fd);
}

static int role_of(const char *k)
{
	static const char *r[] = {"app", "prf", "lib", "doc"};
	for (int i = 0; i < 4; i++)
		if (!strncmp(k, r[i], 3) && (k[3] == '.' || !k[3])) return i + 1;
	return 0;
}
static Kvs *store_of(int role)
{
	Doc *d = live(g_doc, K_DOC);
	return role == 1 ? &g_app : role == 2 ? &g_prf : role == 3 ? &g_lib_kv : role == 4 && d ? &d->vals : NULL;
}
static const char *dflt_of(const char *k)
{
	Doc *d = live(g_doc, K_DOC);
	const char *v = d && role_of(k) == 4 ? kv_get(&d->tags, k) : NULL;
	return v ? v : kv_get(&g_dflt, k);
}
static const char *meta(const char *k, const char *m)
{
	char b[600];
	snprintf(b, sizeof b, "%s!%s", k, m);
	return kv_get(&g_dflt, b);
}
static const char *prop_get(const char *k)
{
	int r = role_of(k);
	Kvs *s = store_of(r);
	const char *v;
	if (r == 1) ini_refresh();
	v = s ? kv_get(s, k) : NULL;
	if (!v) v = dflt_of(k);
	return v ? v : "";
}
static void prop_set(const char *k, const char *v)
{
	int r = role_of(k);
	Kvs *s = store_of(r);
	if (r == 1) app_write(k, v);
	else if (s && v) kv_set(s, k, v);
	else if (s) kv_del(s, k);
}
static void prop_save(int role)
{
	char p[4200];
	Doc *d = live(g_doc, K_DOC);
	if (!g_prof) return;
	if (role == 0 || role == 2) snprintf(p, sizeof p, "%s/settings-prf.ini", g_prof), kv_save(&g_prf, p);
	if (role == 0 || role == 3) snprintf(p, sizeof p, "%s/settings-lib.ini", g_prof), kv_save(&g_lib_kv, p);
	if ((role == 0 || role == 4) && d) snprintf(p, sizeof p, "%s/docs/%s.ini", g_prof, d->hash), kv_save(&d->vals, p);
}

static void names(char ***a, int *n)
{
	Doc *d = live(g_doc, K_DOC);
	Kvs *ms[] = {&g_dflt, &g_app, &g_prf, &g_lib_kv, d ? &d->vals : NULL, d ? &d->tags : NULL};
	ini_refresh();
	for (int m = 0; m < 6; m++)
		for (int i = 0; ms[m] && i < ms[m]->n; i++) {
			const char *k = ms[m]->k[i];
			int j = 0;
			while (j < *n && strcmp((*a)[j], k)) j++;
			if (j == *n && !strchr(k, '!') && role_of(k)) *a = realloc(*a, (*n + 1) * sizeof(char *)), (*a)[(*n)++] = strdup(k);
		}
}
static int is_group(const char *q)
{
	char **a = NULL;
	int n = 0, r = 0;
	size_t l = strlen(q);
	names(&a, &n);
	for (int i = 0; i < n; i++) {
		r |= !l || (!strncmp(a[i], q, l) && a[i][l] == '.');
		free(a[i]);
	}
	free(a);
	return r;
}
static int is_unit(const char *e)
{
	static const char *u[] = {"px", "pt", "em", "ex", "%", "mm", "cm", "in"};
	for (int i = 0; i < 8; i++)
		if (!strcmp(e, u[i])) return 1;
	return 0;
}
/* ReaderProperty flags: class (low 4 bits) | editor hint | role | set/persisted/hidden bits. */
static int prop_type(const char *k)
{
	static const unsigned rb[] = {0, 0xc0000000u, 0x80000000u, 0x40000000u, 0};
	static const char *ty[] = {"bool", "enum", "int", "real", "length", "string", "json", "font", "style",
		"color", "multiline", "lang", "encoding"};
	static const int tf[] = {1, 2, 3, 4, 5, 6, 7, 6 | 16, 6 | 32, 6 | 48, 6 | 112, 6 | 80, 6 | 96};
	int r = role_of(k), f = 6, expl;
	Kvs *s = store_of(r);
	const char *dv, *v, *t, *fl;
	char *e;
	if (r == 1) ini_refresh();
	expl = s && kv_find(s, k) >= 0;
	dv = dflt_of(k);
	if ((!r && *k) || strchr(k, '!')) return 0;
	if (!expl && !dv) return is_group(k) ? (int)(rb[r] | 512) : 0;
	v = dv ? dv : kv_get(s, k);
	if ((t = meta(k, "type"))) {
		for (int i = 0; i < 13; i++)
			if (!strcmp(t, ty[i])) f = tf[i];
	} else if (meta(k, "values")) f = 2;
	else if (!strcmp(v, "true") || !strcmp(v, "false")) f = 1;
	else if (*v && (strtol(v, &e, 10), !*e)) f = 3;
	else if (*v && (strtod(v, &e), e != v) && !*e) f = 4;
	else if (*v && e != v && is_unit(e)) f = 5;
	else if (v[0] == '#' && strlen(v) == 7) f = 6 | 48;
	else if (v[0] == '{' || v[0] == '[') f = 7;
	fl = meta(k, "flags");
	if (!dv || (fl && strstr(fl, "hidden"))) f |= 1 << 15; /* keys created on the fly are hidden */
	if (fl && strstr(fl, "advanced")) f |= 1 << 14;
	if (fl && strstr(fl, "tag")) f |= 0x01000000;
	return (int)(f | rb[r] | 4096 | (expl ? 256 : 0));
}
static char *describe(const char *k)
{
	Sb b = {0};
	int c = prop_type(k) & 15;
	const char *d = dflt_of(k), *m;
	char *e;
	if (!d) d = "";
	sb_str(&b, "{\"dflt\":");
	if ((c == 1 || c == 3 || c == 4) && *d && (strtod(d, &e), !*e || !strcmp(d, "true") || !strcmp(d, "false"))) sb_str(&b, d);
	else sb_json(&b, d);
	if ((m = meta(k, "min"))) sb_fmt(&b, ",\"min\":%g", atof(m));
	if ((m = meta(k, "max"))) sb_fmt(&b, ",\"max\":%g", atof(m));
	if ((m = meta(k, "values"))) {
		char *v = strdup(m), *p = v, *q;
		sb_str(&b, ",\"values\":[");
		for (int i = 0; p; i++, p = q) {
			if ((q = strchr(p, ','))) *q++ = 0;
			sb_str(&b, i ? "," : "");
			sb_json(&b, trim(p));
		}
		sb_str(&b, "]");
		free(v);
	}
	sb_str(&b, "}");
	return b.s;
}

/* ------------------------------------------------------------------ book text */
static jchar fold(jchar c)
{
	return (c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7) || (c >= 0x410 && c <= 0x42F) ? c + 32
		: c >= 0x400 && c <= 0x40F ? c + 80 : c;
}
static int wordch(jchar c)
{
	return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_'
		|| (c >= 0xC0 && c != 0xD7 && c != 0xF7);
}

/* The value of the attribute that begins with key (key ends in '"') in the tag p..e, or 0. */
static int attr(const unsigned char *p, const unsigned char *e, const char *key, char *v)
{
	const unsigned char *q = memmem(p, e - p, key, strlen(key));
	int k = 0;
	if (!q) return 0;
	for (q += strlen(key); q < e && *q != '"' && k < 63; q++) v[k++] = *q;
	v[k] = 0;
	return k > 0;
}

/* A link to a local HTML file of the book (no scheme). */
static int is_page(const char *v)
{
	const char *e = strrchr(v, '.');
	return !strchr(v, ':') && e && (!strcasecmp(e, ".html") || !strcasecmp(e, ".htm"));
}

static int load_text(Doc *d)
{
	long n, i = 0, j;
	unsigned char *b = (unsigned char *)slurp(d->path, &n);
	int zip, ascii, mk, m = 0;
	if (!b) return 0;
	zip = n > 3 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
	ascii = zip || memchr(b, 0, MIN(n, 4096));
	if (n >= 3 && b[0] == 0xEF && b[1] == 0xBB && b[2] == 0xBF) i = 3;
	for (j = i; j < n && strchr(" \t\r\n", b[j]); j++) ;
	mk = !ascii && j < n && b[j] == '<';
	d->t = malloc((n + 1) * sizeof(jchar));
	for (; i < n; i++) {
		unsigned c = b[i];
		if (mk && c == '<') { /* a tag: block tags end the line, binary/style/script/description are skipped */
			char nm[16] = " ", end[20], v[64];
			int k = 1, cl = b[i + 1] == '/', t0 = i;
			for (j = i + 1 + cl; j < n && k < 12 && (isalnum(b[j]) || b[j] == '-'); j++) nm[k++] = tolower(b[j]);
			nm[k] = ' ', nm[k + 1] = 0;
			while (i < n && b[i] != '>') i++;
			if (attr(b + t0, b + i, " id=\"", v)) {
				d->ids = realloc(d->ids, (d->nid + 1) * sizeof *d->ids);
				d->ids[d->nid].off = m, d->ids[d->nid++].id = strdup(v);
			}
			if (!strcmp(nm, " a ") && !cl && attr(b + t0, b + i, "href=\"", v) && (*v == '#' || is_page(v))) {
				d->lk = realloc(d->lk, (d->nlk + 1) * sizeof *d->lk);
				d->lk[d->nlk].a = m, d->lk[d->nlk].b = d->lk[d->nlk].off = -1, d->lk[d->nlk].id = strdup(v + (*v == '#'));
				d->lk[d->nlk++].kind = *v != '#' ? 2 : memmem(b + t0, i - t0, "type=\"note\"", 11) ? 1 : 0; /* WEBVIEW, FOOTNOTE, INTERNAL */
			} else if (!strcmp(nm, " a ") && cl && d->nlk && d->lk[d->nlk - 1].b < 0)
				d->lk[d->nlk - 1].b = m;
			if (!cl && k > 1 && strstr(" binary style script description ", nm)) {
				snprintf(end, sizeof end, "</%.*s", k - 1, nm + 1);
				unsigned char *e = memmem(b + i, n - i, end, strlen(end));
				i = e ? e - b : n;
				while (i < n && b[i] != '>') i++;
			} else if (k > 1 && strstr(" p br div h1 h2 h3 h4 h5 h6 title section li tr empty-line subtitle ", nm) && m
				&& d->t[m - 1] != '\n') {
				if (d->t[m - 1] == ' ') m--;
				d->t[m++] = '\n';
			}
			continue;
		}
		if (mk && c == '&') {
			static const char *ent[] = {"amp;", "lt;", "gt;", "quot;", "apos;", "nbsp;"};
			static const char val[] = "&<>\"' ";
			for (j = 0; j < 6 && strncmp((char *)b + i + 1, ent[j], strlen(ent[j])); j++) ;
			if (j < 6) c = val[j], i += strlen(ent[j]);
			else if (b[i + 1] == '#') {
				char *e;
				c = b[i + 2] == 'x' ? strtoul((char *)b + i + 3, &e, 16) : strtoul((char *)b + i + 2, &e, 10);
				i = *e == ';' ? e - (char *)b : i;
				if (c > 0xFFFF || !c) c = '?';
			}
		} else if (c >= 0x80) {
			int k = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0, ok = !ascii && k && i + k < n, q;
			unsigned v = c & (0x3F >> k);
			for (q = 1; ok && q <= k; q++) ok = (b[i + q] & 0xC0) == 0x80, v = v << 6 | (b[i + q] & 0x3F);
			if (ok) c = v > 0xFFFF ? '?' : v, i += k;
			else if (ascii || c < 0xA0) continue;
		}
		if (c == '\t') c = ' ';
		if (mk && (c == '\n' || c == ' ' || c == '\r')) {
			if (m && d->t[m - 1] != ' ' && d->t[m - 1] != '\n') d->t[m++] = ' ';
			continue;
		}
		if ((c < 0x20 && c != '\n') || c == 0x7F) continue;
		d->t[m++] = c;
	}
	free(b);
	d->n = m;
	d->npages = MAX(1, (m + PAGE_CHARS - 1) / PAGE_CHARS);
	for (int k = 0; k < d->nlk; k++)
		for (int q = 0; q < d->nid; q++)
			if (d->lk[k].kind != 2 && !strcmp(d->lk[k].id, d->ids[q].id)) d->lk[k].off = d->ids[q].off;
	return 1;
}

static void uri_of(char *b, int off) { sprintf(b, "pbr:/visual?page=%d&offs=%d", off / PAGE_CHARS, off); }
static int parse_uri(Doc *d, const char *u)
{
	const char *p;
	double off;
	if (!u) return -1;
	if ((p = strstr(u, "offs="))) off = atof(p + 5);
	else if ((p = strstr(u, "page="))) {
		off = atof(p + 5) * PAGE_CHARS;
		if ((p = strstr(u, "vert="))) off += atof(p + 5) * PAGE_CHARS;
	} else return -1;
	return off < 0 ? 0 : off > d->n ? d->n : (int)off;
}

static int toc_new(int dh, int off, const jchar *t, int len)
{
	Toc *x = calloc(1, sizeof *x);
	x->doc = dh, x->off = off, x->tlen = len;
	if (t) x->txt = memcpy(malloc(len * sizeof(jchar) + 1), t, len * sizeof(jchar));
	return obj_new(K_TOC, x, 0);
}
static void toc_add(int dh, Doc *d, int off, const jchar *t, int len)
{
	push(&d->toc, &d->ntoc, toc_new(dh, off, t, len));
}
static int is_heading(const jchar *t, int n)
{
	static const char *kw[] = {"chapter", "part", "book", "section", "prologue", "epilogue", "preface",
		"introduction", "appendix", "contents"};
	int letters = 0, lower = 0, i, k;
	for (k = 0; k < 10; k++) {
		int l = strlen(kw[k]);
		for (i = 0; i < l && i < n && fold(t[i]) == kw[k][i]; i++) ;
		if (i == l && (n == l || !wordch(t[l]) || (t[l] >= '0' && t[l] <= '9'))) return 1;
	}
	for (i = 0; i < n; i++)
		if (wordch(t[i]) && !(t[i] >= '0' && t[i] <= '9')) letters++, lower += fold(t[i]) == t[i];
	return letters >= 3 && !lower;
}
/* Lines that look like headings; with fewer than two, one entry per eighth of the book. */
static void build_toc(int dh, Doc *d)
{
	for (int p = 0, e; p < d->n && d->ntoc < 200; p = e + 1) {
		int a = p, z;
		for (e = p; e < d->n && d->t[e] != '\n'; e++) ;
		for (z = e; z > a && d->t[z - 1] == ' '; z--) ;
		while (a < z && d->t[a] == ' ') a++;
		if (z - a >= 2 && z - a <= 60 && is_heading(d->t + a, z - a)) toc_add(dh, d, a, d->t + a, z - a);
	}
	if (d->ntoc < 2) {
		while (d->ntoc) drop(d->toc[--d->ntoc]);
		for (int pg = 0, step = MAX(1, d->npages / 8); pg < d->npages; pg += step) {
			int a = MIN(pg * PAGE_CHARS, d->n), z;
			while (a > 0 && d->t[a - 1] != '\n') a--;
			for (z = a; z < d->n && z < a + 40 && d->t[z] != '\n'; z++) ;
			if (z > a) toc_add(dh, d, a, d->t + a, z - a);
			else {
				jchar b[32];
				char c[32];
				int l = sprintf(c, "Page %d", pg + 1);
				for (int i = 0; i < l; i++) b[i] = c[i];
				toc_add(dh, d, a, b, l);
			}
		}
	}
	d->toc_root = toc_new(dh, 0, NULL, 0);
	Toc *r = get(d->toc_root, K_TOC);
	r->ch = malloc(d->ntoc * sizeof(int) + 1);
	memcpy(r->ch, d->toc, d->ntoc * sizeof(int));
	r->nch = d->ntoc;
}

/* ------------------------------------------------------------------ bookmarks */
static void bm_file(Doc *d, int i, char *p)
{
	if (i) snprintf(p, 4200, "%s/bookmarks/%s-%d.jpg", g_prof, d->hash, i);
	else snprintf(p, 4200, "%s/bookmarks/%s.json", g_prof, d->hash);
}
static void bm_save(Doc *d)
{
	char p[4200];
	FILE *f;
	int i;
	bm_file(d, 0, p);
	mkdirs_for(p);
	if (!(f = fopen(p, "w"))) return;
	fputs("[\n", f);
	for (i = 0; i < d->nbm; i++) {
		Bm *b = get(d->bms[i], K_BM);
		fprintf(f, "%s%s\n", b->json, i + 1 < d->nbm ? "," : "");
		bm_file(d, i + 1, p);
		if (b->img) {
			FILE *g = fopen(p, "wb");
			if (g) fwrite(b->img, 1, b->imglen, g), fclose(g);
		} else remove(p);
	}
	fputs("]\n", f);
	fclose(f);
	do bm_file(d, ++i, p); while (!remove(p));
}
static int bm_new(int dh, Doc *d, const char *json)
{
	Bm *b = calloc(1, sizeof *b);
	b->doc = dh, b->index = ++d->bm_next, b->json = strdup(json);
	int h = obj_new(K_BM, b, 0);
	push(&d->bms, &d->nbm, h);
	return h;
}
static void bm_load(int dh, Doc *d)
{
	char p[4200], *s, *l, *sv;
	bm_file(d, 0, p);
	if (!(s = slurp(p, NULL))) return;
	for (l = strtok_r(s, "\n", &sv); l; l = strtok_r(NULL, "\n", &sv)) {
		l = trim(l);
		if (*l != '{') continue;
		if (l[strlen(l) - 1] == ',') l[strlen(l) - 1] = 0;
		Bm *b = get(bm_new(dh, d, l), K_BM);
		long n;
		bm_file(d, d->nbm, p);
		if ((b->img = (unsigned char *)slurp(p, &n))) b->imglen = n;
	}
	free(s);
}
/* Start, end and anchor offsets of a selection (a bookmark's come from its JSON). */
static void sel_range(Sel *x, Doc *d, int *a, int *z, int *anc)
{
	*a = x->a, *z = x->b, *anc = x->a;
	if (x->bm && !x->set[0] && !x->set[1]) { /* until its ends are moved */
		Bm *b = get(x->bm, K_BM);
		char *s1 = json_str(b ? b->json : NULL, "bgn"), *s2 = json_str(b ? b->json : NULL, "end"),
			*s3 = json_str(b ? b->json : NULL, "anchor");
		*a = parse_uri(d, s1), *z = parse_uri(d, s2), *anc = parse_uri(d, s3);
		if (*anc < 0) *anc = *a;
		free(s1); free(s2); free(s3);
	}
}
/* Keeps one BOOKMARK selection per live screen manager of the book in step with the bookmark. */
static void bm_sync(int bmh, int deleted)
{
	Bm *b = get(bmh, K_BM);
	for (int h = 1; b && h <= hmax; h++) {
		Smgr *s = live(h, K_SMGR);
		int sh = 0;
		if (!s || s->doc != b->doc) continue;
		for (int i = 0; i < s->nsel; i++)
			if (((Sel *)get(s->sels[i], K_SEL))->bm == bmh) sh = s->sels[i];
		if (sh) {
			post(E_OBJ, h, sh, 7, 0, 0, 0, 0, NULL);
			if (deleted) drop(sh);
		} else if (!deleted) {
			Sel *x = calloc(1, sizeof *x);
			x->smgr = h, x->key = b->index, x->bm = bmh, x->done = 1;
			sh = obj_new(K_SEL, x, 0);
			push(&s->sels, &s->nsel, sh);
			post(E_SEL, h, sh, 0, 0, 0, 0, 0, NULL);
		}
	}
}

/* ------------------------------------------------------------------ layout */
static int line_of(Smgr *s, int off)
{
	int lo = 0, hi = s->nl - 1;
	while (lo < hi) {
		int m = (lo + hi + 1) / 2;
		if (s->ls[m] <= off) lo = m;
		else hi = m - 1;
	}
	return lo;
}
static void layout(Smgr *s, Doc *d)
{
	float px = s->font * g_dpi / 72.f;
	int p = 0, *o;
	s->cw = MAX(2, (int)(px * 0.55f)), s->lh = MAX(4, (int)(px * 1.4f));
	s->ml = MAX(4, s->w / 20), s->mt = MAX(4, s->h / 24);
	s->cols = MAX(1, (s->w - 2 * s->ml) / s->cw), s->lps = MAX(1, (s->h - 2 * s->mt) / s->lh);
	do { /* word wrap, paragraph by paragraph */
		int e = p;
		while (e < d->n && d->t[e] != '\n') e++;
		do {
			int len = e - p, b = p + s->cols;
			if (len > s->cols) {
				while (b > p && d->t[b] != ' ') b--;
				len = b > p ? b - p : s->cols;
			}
			s->ls = realloc(s->ls, (s->nl + 1) * sizeof(int));
			s->ll = realloc(s->ll, (s->nl + 1) * sizeof(int));
			s->ls[s->nl] = p, s->ll[s->nl++] = len;
			p += len;
			if (p < e && d->t[p] == ' ') p++;
		} while (p < e);
		p = e + 1;
	} while (p < d->n);
	s->nscr = MAX(1, (s->nl + s->lps - 1) / s->lps);
	s->stlsz = 64; /* header, then one 12-byte section record at 52 */
	s->stl = calloc(1, 64);
	o = (int *)s->stl;
	o[0] = s->mode == 4 ? 2 : 1, o[1] = s->stlsz, o[2] = d->npages, o[3] = 1, o[4] = 1;
	memcpy(o + 5, &s->font, 4);
	o[6] = s->w, o[7] = s->h;
	*(int64_t *)(s->stl + 40) = (int64_t)s->nscr * s->h;
	o[12] = s->nscr;
	s->stl[52] = 1, o[14] = s->nscr * s->h, o[15] = s->nscr;
}
/* Char offset under a point of screen scrn (in SCROLL mode y counts from the section top). */
static int off_at(Smgr *s, Doc *d, int scrn, int x, int y)
{
	int r, L, c;
	if (s->mode == 4) scrn = y < 0 ? 0 : y / s->h, y -= scrn * s->h;
	scrn = MAX(0, MIN(scrn, s->nscr - 1));
	r = MAX(0, MIN((y - s->mt) / s->lh, s->lps - 1));
	if ((L = scrn * s->lps + r) >= s->nl) return d->n;
	c = MAX(0, MIN((x - s->ml) / s->cw, s->ll[L]));
	return s->ls[L] + c;
}
static int cur_off(Smgr *s, Doc *d)
{
	return s->mode == 4 ? off_at(s, d, 0, 0, -s->cury) : s->cur * s->lps < s->nl ? s->ls[s->cur * s->lps] : d->n;
}
/* section, screen, x, y, w, h of chars [c0,c1) of line L; y from the section top if abs */
static void line_rect(Smgr *s, int L, int c0, int c1, int abs, int *o)
{
	int sc = L / s->lps;
	o[0] = 0, o[1] = sc, o[2] = s->ml + c0 * s->cw, o[4] = (c1 - c0) * s->cw, o[5] = s->lh;
	o[3] = s->mt + (L % s->lps) * s->lh + (abs && s->mode == 4 ? sc * s->h : 0);
}
static void post_pos(int h, Smgr *s, Doc *d, int off)
{
	int L = line_of(s, off), sc = L / s->lps;
	post(E_POS, h, 0, --s->negid, 0, s->mode == 4 ? 0 : sc, s->mode == 4 ? -(sc * s->h + L % s->lps * s->lh) : 0,
		(float)s->ls[L] / PAGE_CHARS, NULL);
}
static int wanted(Smgr *s, int k)
{
	if (s->mode == 4) {
		int top = -s->cury;
		return k >= top / s->h - 1 && k <= (top + s->h) / s->h + 1;
	}
	return (k >= s->cur - 1 && k <= s->cur + 1) || k == s->tgt;
}
/* Images for the screens around the current and requested positions; others are let go. */
static void update_images(int h, Smgr *s)
{
	int made = 0;
	for (int i = s->nimg; i-- > 0;) {
		int ih = s->imgs[i];
		if (!wanted(s, ((Img *)get(ih, K_IMG))->scrn)) pull(s->imgs, &s->nimg, ih), drop(ih);
	}
	for (int k = 0; k < s->nscr; k++) {
		int have = 0;
		if (!wanted(s, k)) continue;
		for (int i = 0; i < s->nimg; i++) have |= ((Img *)get(s->imgs[i], K_IMG))->scrn == k;
		if (have) continue;
		Img *im = calloc(1, sizeof *im);
		im->smgr = h, im->scrn = k;
		int ih = obj_new(K_IMG, im, 0);
		push(&s->imgs, &s->nimg, ih);
		post(E_IMG, h, ih, 0, 0, 0, 0, 0, NULL);
		post(E_LINKS, h, 0, 0, k, 0, 0, 0, NULL);
		made = 1;
	}
	if (made) post(E_STATE, h, h, 13, 0, 0, 0, 0, NULL);
}
static void smgr_close(int h)
{
	Smgr *s = get(h, K_SMGR);
	if (!s) return;
	s->exit = 2;
	while (s->nimg > 0) drop(s->imgs[--s->nimg]);
	while (s->nsel > 0) {
		int sh = s->sels[--s->nsel];
		Sel *x = get(sh, K_SEL);
		Srch *r = x ? get(x->srch, K_SRCH) : NULL;
		if (r) pull(r->sels, &r->nsel, sh);
		if (x) x->srch = 0, x->smgr = 0;
		drop(sh);
	}
	drop(h);
}
static void restyle(int h)
{
	for (int i = 1; i <= hmax; i++) {
		Smgr *s = live(i, K_SMGR);
		if (!s || (h && h != i)) continue;
		while (s->nimg > 0) drop(s->imgs[--s->nimg]);
		update_images(i, s);
	}
}

/* ------------------------------------------------------------------ rendering */
static uint32_t color(const char *k, uint32_t dflt)
{
	const char *v = prop_get(k);
	return *v == '#' && strlen(v) == 7 ? 0xFF000000u | strtoul(v + 1, NULL, 16) : dflt;
}
/* ARGB pixels of an image: background, and a bar over every non-blank char of each line. */
static uint32_t *render(int ih, int w, int h)
{
	Img *im = get(ih, K_IMG);
	Smgr *s = im ? get(im->smgr, K_SMGR) : NULL;
	Doc *d = s ? get(s->doc, K_DOC) : NULL;
	const char *pr = prop_get("prf.css.color_preset");
	uint32_t bg = 0xFFF8F4E8, fg = 0xFF202020, *px;
	if (!d || w <= 0 || h <= 0) return NULL;
	if (!strcmp(pr, "night")) bg = 0xFF101010, fg = 0xFFB8B8B8;
	else if (!strcmp(pr, "newspaper")) bg = 0xFFFFFFFF, fg = 0xFF000000;
	else if (!strcmp(pr, "user_setup")) bg = color("prf.css.color_background", bg), fg = color("prf.css.color_font", fg);
	px = malloc((size_t)w * h * 4);
	for (int y = 0; y < h; y++) {
		uint32_t *row = px + (size_t)y * w;
		int r = (y - s->mt) / s->lh, yy = (y - s->mt) % s->lh, L = im->scrn * s->lps + r;
		for (int x = 0; x < w; x++) row[x] = bg;
		if (y < s->mt || r >= s->lps || L >= s->nl || yy < s->lh / 4 || yy >= s->lh * 4 / 5) continue;
		for (int c = 0; c < s->ll[L]; c++)
			if (d->t[s->ls[L] + c] != ' ')
				for (int x = s->ml + c * s->cw; x < s->ml + (c + 1) * s->cw && x < w; x++) row[x] = fg;
	}
	return px;
}

/* ------------------------------------------------------------------ book pages over HTTP */
/* While a book is open, GET /book/<path> on 127.0.0.1:45068 returns the file at <path> in the
 * book's folder; anything else is 404. One thread answers one request at a time. */
static struct { int fd; pthread_t th; char *dir; } g_http = {-1};

static void http_answer(int c)
{
	static const char *types[][2] = {{".html", "text/html"}, {".htm", "text/html"}, {".css", "text/css"},
		{".js", "application/javascript"}, {".png", "image/png"}, {".jpg", "image/jpeg"}, {".gif", "image/gif"}};
	char req[4096], *p, *q, *r, *e, path[8192];
	const char *type = "application/octet-stream";
	ssize_t n = 0, k;
	long len = 0;
	char *body = NULL;
	struct stat st;
	struct timeval tv = {2, 0};
	setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	while (n < (ssize_t)sizeof req - 1 && (k = recv(c, req + n, sizeof req - 1 - n, 0)) > 0) {
		req[n += k] = 0;
		if (strstr(req, "\r\n\r\n")) break;
	}
	req[n] = 0;
	if (!strncmp(req, "GET /book/", 10) && (e = strchr(req + 10, ' '))) {
		*e = 0;
		req[strcspn(req, "?#")] = 0;
		r = q = path + sprintf(path, "%s/", g_http.dir);
		for (p = req + 10; *p; p++) /* %XX decoded */
			if (*p == '%' && isxdigit(p[1]) && isxdigit(p[2])) *q++ = strtol((char[3]){p[1], p[2], 0}, NULL, 16), p += 2;
			else *q++ = *p;
		*q = 0;
		if (!strstr(r, "..") && !stat(path, &st) && S_ISREG(st.st_mode)) body = slurp(path, &len);
	}
	for (int i = 0; body && i < (int)(sizeof types / sizeof *types); i++)
		if ((e = strrchr(path, '.')) && !strcasecmp(e, types[i][0])) type = types[i][1];
	n = body ? snprintf(req, sizeof req, "HTTP/1.0 200 OK\r\nContent-Type: %s\r\nContent-Length: %ld\r\n\r\n", type, len)
		: snprintf(req, sizeof req, "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n");
	if (send(c, req, n, MSG_NOSIGNAL) == n && body) (void)!send(c, body, len, MSG_NOSIGNAL);
	free(body);
}
static void *http_run(void *arg)
{
	int c;
	while ((c = accept(g_http.fd, NULL, NULL)) >= 0 || errno == EINTR)
		if (c >= 0) http_answer(c), close(c);
	return NULL;
}
static void http_start(const char *book)
{
	struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(45068), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
	int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	g_http.dir = strndup(book, strrchr(book, '/') ? strrchr(book, '/') - book : 0);
	if (fd < 0 || bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 8)
		|| (g_http.fd = fd, pthread_create(&g_http.th, NULL, http_run, NULL))) {
		if (fd >= 0) close(fd);
		free(g_http.dir);
		g_http.fd = -1;
	}
}
/* shutdown wakes the accept; the port is free again once this returns. */
static void http_stop(void)
{
	if (g_http.fd < 0) return;
	shutdown(g_http.fd, SHUT_RDWR);
	pthread_join(g_http.th, NULL);
	close(g_http.fd);
	free(g_http.dir);
	g_http.fd = -1;
}

/* ------------------------------------------------------------------ documents */
static void last_books_add(const char *path)
{
	char p[4200], *s, *l, *sv;
	Sb b = {0};
	int n = 1;
	snprintf(p, sizeof p, "%s/last-books.txt", g_prof);
	sb_fmt(&b, "%s\n", path);
	if ((s = slurp(p, NULL)))
		for (l = strtok_r(s, "\n", &sv); l && n < 32; l = strtok_r(NULL, "\n", &sv))
			if (strcmp(l, path)) sb_fmt(&b, "%s\n", l), n++;
	free(s);
	FILE *f = fopen(p, "w");
	if (f) fputs(b.s, f), fclose(f);
	free(b.s);
}
static void doc_close(int h)
{
	Doc *d = live(h, K_DOC);
	if (!d) return;
	prop_save(4);
	bm_save(d);
	for (int i = 1; i <= hmax; i++)
		if (get(i, K_SMGR) && ((Smgr *)get(i, K_SMGR))->doc == h) smgr_close(i);
	while (d->ntoc) drop(d->toc[--d->ntoc]);
	drop(d->toc_root);
	while (d->nbm) drop(d->bms[--d->nbm]);
	purge(h);
	g_doc = 0;
	drop(h);
	http_stop();
}

/* ================================================================== JNI: JniWrapper */
F(JniWrapper, jint, initReaderLib0)(JNIEnv *env, jobject o, jint lib, jint dpi, jstring prof, jobjectArray res)
{
	jclass c = (*env)->GetObjectClass(env, o);
	lock();
	if (g_jw) (*env)->DeleteGlobalRef(env, g_jw);
	g_jw = (*env)->NewGlobalRef(env, o);
	m_proc = (*env)->GetMethodID(env, c, "processMsgCallback", "()V");
	m_state = (*env)->GetMethodID(env, c, "notifyStateChange", "(II)V");
	m_objc = (*env)->GetMethodID(env, c, "notifyObjectChange", "(III)V");
	m_busy = (*env)->GetMethodID(env, c, "setBusyStatusCallback", "(II)V");
	m_img = (*env)->GetMethodID(env, c, "addScrImageCallback", "(II)V");
	m_sel = (*env)->GetMethodID(env, c, "addSelectionCallback", "(II)V");
	m_links = (*env)->GetMethodID(env, c, "addScrLinksCallback", "(III)V");
	m_pos = (*env)->GetMethodID(env, c, "requestScrPosCallback", "(IIFIIII)V");
	m_err = (*env)->GetMethodID(env, c, "notifyError", "(IILjava/lang/String;)V");
	if (!g_lib) {
		char **dirs = jutf8_array(env, res), p[4200];
		g_dpi = dpi > 0 ? dpi : 160;
		g_prof = jutf8(env, prof);
		for (int i = 0; dirs[i] && !g_res; i++) /* the folder that holds the app defaults */
			if (snprintf(p, sizeof p, "%s/settings-app-dflt.ini", dirs[i]), !access(p, R_OK)) g_res = strdup(dirs[i]);
		for (int i = 0; dirs[i] && !g_res; i++)
			if (!dirs[i + 1]) g_res = strdup(dirs[i]);
		free_array(dirs);
		if (g_res) {
			snprintf(g_appf, sizeof g_appf, "%s/settings-app.ini", g_res);
			snprintf(p, sizeof p, "%s/settings-app-dflt.ini", g_res), kv_load(&g_dflt, p);
			snprintf(p, sizeof p, "%s/settings-prf-dflt.ini", g_res), kv_load(&g_dflt, p);
		}
		if (g_prof) {
			snprintf(p, sizeof p, "%s/settings-prf.ini", g_prof), kv_load(&g_prf, p);
			snprintf(p, sizeof p, "%s/settings-lib.ini", g_prof), kv_load(&g_lib_kv, p);
		}
		g_lib = obj_new(K_LIB, calloc(1, 1), 0);
	}
	leave(env);
	return g_lib;
}

F(JniWrapper, void, closeReaderLib0)(JNIEnv *env, jobject o, jint lib)
{
	lock();
	doc_close(g_doc);
	prop_save(0);
	post(E_STATE, 0, 0, 5, 0, 0, 0, 0, NULL);
	leave(env);
}

F(JniWrapper, void, initScreens0)(JNIEnv *env, jobject o, jint lib, jint tile, jint depth, jboolean gl)
{
	g_depth = depth;
}

F(JniWrapper, jint, openScrManager0)(JNIEnv *env, jobject o, jint lib, jint mode, jint scale, jfloat spage,
	jfloat font, jint w, jint h, jint colw, jstring init, jboolean primary, jboolean crop)
{
	char *u = jutf8(env, init);
	int sh = 0;
	lock();
	Doc *d = live(g_doc, K_DOC);
	if (d) {
		Smgr *s = calloc(1, sizeof *s);
		s->doc = g_doc, s->mode = mode == 3 || mode == 4 ? mode : 2; /* a text book has screens, no pages */
		s->scale = scale ? scale : 1, s->spage = spage > 0 ? spage : 1;
		double dflt = atof(prop_get("prf.font_size"));
		s->font = font > 0 ? font : dflt > 0 ? dflt : 12;
		s->w = w > 0 ? w : 600, s->h = h > 0 ? h : 800, s->tgt = -1;
		layout(s, d);
		sh = obj_new(K_SMGR, s, 0);
		int off = parse_uri(d, u);
		post_pos(sh, s, d, off < 0 ? 0 : off);
		for (int i = 0; i < d->nbm; i++) bm_sync(d->bms[i], 0);
	}
	leave(env);
	free(u);
	return sh;
}

F(JniWrapper, void, reset0)(JNIEnv *env, jobject o, jint lib)
{
	lock();
	for (int i = 1; i <= hmax; i++)
		if (get(i, K_SMGR)) smgr_close(i);
	leave(env);
}

F(JniWrapper, jobjectArray, lastBooks0)(JNIEnv *env, jobject o, jint lib)
{
	char p[4200], *s, *l, *sv, *ls[32];
	jobjectArray a;
	int n = 0;
	snprintf(p, sizeof p, "%s/last-books.txt", g_prof ? g_prof : ".");
	s = slurp(p, NULL);
	for (l = s ? strtok_r(s, "\n", &sv) : NULL; l && n < 32; l = strtok_r(NULL, "\n", &sv)) ls[n++] = l;
	a = jstr_array(env, ls, n);
	free(s);
	return a;
}

/* Marks the book opened now in the books database, whose path the DB socket file holds; a book
 * the database does not hold is first recorded as the scanner records it. */
static void db_mark_opened(const char *sock, const char *path)
{
	char dbp[4096];
	FILE *f = sock ? fopen(sock, "r") : NULL;
	db_t db = {dbp};
	book_t *b;
	int fd;
	if (!f) return;
	if (!fgets(dbp, sizeof dbp, f)) dbp[0] = 0;
	fclose(f);
	dbp[strcspn(dbp, "\n")] = 0;
	if (!*dbp || (fd = db_begin(&db)) < 0) return;
	db_add_file(&db, path);
	if ((b = db_find_path(&db, path, NULL))) b->opened = time(NULL);
	db_end(&db, fd, b != NULL);
	db_clear(&db);
}

F(JniWrapper, jint, openDocument0)(JNIEnv *env, jobject o, jint lib, jstring path, jstring sock)
{
	Doc *d = calloc(1, sizeof *d);
	char p[4200], *nm, *dot;
	uint64_t hs = 1469598103934665603ULL;
	int h = 0;
	lock();
	doc_close(g_doc);
	d->path = jutf8(env, path);
	if (!d->path || !g_prof || !load_text(d)) {
		free(d->path); free(d);
		leave(env);
		return 0;
	}
	for (nm = d->path; *nm; nm++) hs = (hs ^ (unsigned char)*nm) * 1099511628211ULL;
	sprintf(d->hash, "%016llx", (unsigned long long)hs);
	nm = strrchr(d->path, '/') ? strrchr(d->path, '/') + 1 : d->path;
	dot = strrchr(nm, '.');
	d->title = dot ? strndup(nm, dot - nm) : strdup(nm);
	d->ext = strdup(dot ? dot + 1 : "");
	for (char *c = d->ext; *c; c++) *c = tolower(*c);
	kv_set(&d->tags, "doc.book-title", d->title);
	kv_set(&d->tags, "doc.format", d->ext);
	{ /* the first paragraph stands for the annotation */
		int a = 0, z;
		while (a < d->n && (d->t[a] == '\n' || d->t[a] == ' ')) a++;
		for (z = a; z < d->n && z < a + 300 && d->t[z] != '\n'; z++) ;
		char *u = malloc(3 * (z - a) + 1), *q = u;
		for (int i = a; i < z; i++) q = utf8_put(q, d->t[i]);
		*q = 0;
		kv_set(&d->tags, "doc.annotation", u);
		free(u);
	}
	snprintf(p, sizeof p, "%s/docs/%s.ini", g_prof, d->hash);
	kv_load(&d->vals, p);
	d->crop = calloc((d->npages + 3) * 5, sizeof(uint16_t));
	h = g_doc = obj_new(K_DOC, d, 0);
	build_toc(h, d);
	bm_load(h, d);
	last_books_add(d->path);
	http_start(d->path);
	{ char *sp = jutf8(env, sock); db_mark_opened(sp, d->path); free(sp); }
	post(E_STATE, h, 0, 0, 0, 0, 0, 0, NULL); /* SC_EXT_LIB_START */
	post(E_STATE, h, 0, 2, 0, 0, 0, 0, NULL); /* SC_DOCUMENT_LOADED */
	leave(env);
	return h;
}

/* Sent at once: ReaderActivity.onNewIntent waits for SC_EXT_LIB_STOP on its own thread. */
F(JniWrapper, jboolean, closeDocument0)(JNIEnv *env, jobject o, jint lib)
{
	int ok;
	lock();
	ok = live(g_doc, K_DOC) != NULL;
	doc_close(g_doc);
	leave(env);
	if (!ok) return JNI_FALSE;
	(*env)->CallVoidMethod(env, o, m_state, 4, 0); /* SC_DOCUMENT_CLOSED */
	if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, o, m_state, 1, 0); /* SC_EXT_LIB_STOP */
	return JNI_TRUE;
}

F(JniWrapper, void, forceFontForLang0)(JNIEnv *env, jobject o, jint lib, jstring font, jstring lang)
{
	char *f = jutf8(env, font), *l = jutf8(env, lang), k[300];
	snprintf(k, sizeof k, "lib.force-font.%s", l ? l : "");
	lock();
	prop_set(k, f && *f ? f : NULL);
	prop_save(3);
	leave(env);
	free(f); free(l);
}

F(JniWrapper, jint, getPropertyType0)(JNIEnv *env, jobject o, jint lib, jstring name)
{
	char *k = jutf8(env, name);
	int r;
	lock();
	r = k ? prop_type(k) : 0;
	leave(env);
	free(k);
	return r;
}

F(JniWrapper, void, setPropertyValue0)(JNIEnv *env, jobject o, jint lib, jstring name, jstring value)
{
	char *k = jutf8(env, name), *v = jutf8(env, value);
	lock();
	if (k) prop_set(k, v);
	leave(env);
	free(k); free(v);
}

F(JniWrapper, void, resetPropertyValue0)(JNIEnv *env, jobject o, jint lib, jstring name)
{
	char *k = jutf8(env, name);
	lock();
	if (k) prop_set(k, NULL);
	leave(env);
	free(k);
}

F(JniWrapper, jstring, getPropertyValue0)(JNIEnv *env, jobject o, jint lib, jstring name)
{
	char *k = jutf8(env, name), *v;
	jstring r;
	lock();
	v = strdup(k ? prop_get(k) : "");
	leave(env);
	r = jstr(env, v);
	free(k); free(v);
	return r;
}

/* Direct children (leaves and groups) of qname, or all leaves below it. */
F(JniWrapper, jobjectArray, listSubProperties0)(JNIEnv *env, jobject o, jint lib, jstring name, jboolean all)
{
	char *q = jutf8(env, name), **a = NULL, **out = NULL;
	int n = 0, m = 0;
	size_t l = q ? strlen(q) : 0;
	jobjectArray r;
	lock();
	names(&a, &n);
	leave(env);
	for (int i = 0; i < n; i++) {
		char *k = a[i], *rest = l ? k + l + 1 : k, *dot;
		if (l && (strncmp(k, q, l) || k[l] != '.')) continue;
		char *e = !all && (dot = strchr(rest, '.')) ? strndup(k, dot - k) : strdup(k);
		int j = 0;
		while (j < m && strcmp(out[j], e)) j++;
		if (j < m) { free(e); continue; }
		out = realloc(out, (m + 1) * sizeof(char *));
		out[m++] = e;
	}
	r = jstr_array(env, out, m);
	for (int i = 0; i < m; i++) free(out[i]);
	for (int i = 0; i < n; i++) free(a[i]);
	free(a); free(out); free(q);
	return r;
}

F(JniWrapper, jstring, describeProperty0)(JNIEnv *env, jobject o, jint lib, jstring name)
{
	char *k = jutf8(env, name), *d;
	jstring r;
	lock();
	d = describe(k ? k : "");
	leave(env);
	r = jstr(env, d);
	free(k); free(d);
	return r;
}

F(JniWrapper, void, saveSettings0)(JNIEnv *env, jobject o, jint lib, jint role)
{
	lock();
	prop_save(role);
	leave(env);
}

F(JniWrapper, void, restyle0)(JNIEnv *env, jobject o, jint lib, jint smgr) { lock(); restyle(smgr); leave(env); }
F(JniWrapper, void, reformat0)(JNIEnv *env, jobject o, jint lib, jint smgr) { lock(); restyle(smgr); leave(env); }
F(JniWrapper, void, refresh0)(JNIEnv *env, jobject o, jint lib, jint smgr) { lock(); restyle(smgr); leave(env); }
F(JniWrapper, jint, pollBusyProgress0)(JNIEnv *env, jobject o, jint lib) { return 0; }

/* Delivers the queued callbacks, oldest first; stops at a Java exception. */
F(JniWrapper, void, process0)(JNIEnv *env, jobject o, jint lib)
{
	for (;;) {
		Ev e;
		lock();
		if (!nev) { pthread_mutex_unlock(&mx); return; }
		e = evq[0];
		memmove(evq, evq + 1, --nev * sizeof(Ev));
		pthread_mutex_unlock(&mx);
		switch (e.t) {
		case E_STATE: (*env)->CallVoidMethod(env, o, m_state, e.a, e.h2); break;
		case E_IMG: (*env)->CallVoidMethod(env, o, m_img, e.h1, e.h2); break;
		case E_SEL: (*env)->CallVoidMethod(env, o, m_sel, e.h1, e.h2); break;
		case E_LINKS: (*env)->CallVoidMethod(env, o, m_links, e.h1, e.a, e.b); break;
		case E_POS: (*env)->CallVoidMethod(env, o, m_pos, e.h1, e.a, e.pg, e.b, e.c, 0, e.d); break;
		case E_OBJ: (*env)->CallVoidMethod(env, o, m_objc, e.a, e.h2, e.h1); break;
		case E_BUSY: (*env)->CallVoidMethod(env, o, m_busy, e.a, e.b); break;
		case E_ERR: {
			jstring m = jstr(env, e.msg);
			(*env)->CallVoidMethod(env, o, m_err, e.a, e.b, m);
			(*env)->DeleteLocalRef(env, m);
		}
		}
		free(e.msg);
		if ((*env)->ExceptionCheck(env)) { lock(); g_notify = nev > 0; pthread_mutex_unlock(&mx); return; }
	}
}

/* ================================================================== handles */
F(NativeHandleWrapper, void, holdUIObj0)(JNIEnv *env, jobject o, jint h)
{
	lock();
	if (valid(h)) tab[h].refs++;
	leave(env);
}
F(NativeHandleWrapper, void, releaseUIObj0)(JNIEnv *env, jobject o, jint h)
{
	lock();
	if (valid(h) && --tab[h].refs <= 0 && (!tab[h].lib || tab[h].ui)) obj_free(h);
	leave(env);
}
F(NativeHandleWrapper, jboolean, usedByLib0)(JNIEnv *env, jobject o, jint h)
{
	return valid(h) && tab[h].lib;
}

/* The enums report their declaration order; the stand-in has nothing to check it against. */
F(ErrLevel, void, checkDeclaration)(JNIEnv *env, jclass c, jstring n, jint i) {}
F(ErrSource, void, checkDeclaration)(JNIEnv *env, jclass c, jstring n, jint i) {}
F(SelectionType, void, checkDeclaration)(JNIEnv *env, jclass c, jstring n, jint i) {}
F(NativeObjectType, void, checkDeclaration)(JNIEnv *env, jclass c, jstring n, jint i) {}
F(DisplayLink, void, checkDeclaration)(JNIEnv *env, jclass c, jstring n, jint i) {}

/* ================================================================== Document */
#define DOC_OR(ret) Doc *d; lock(); if (!(d = get(h, K_DOC))) { leave(env); return ret; }

F(Document, jint, getPagination0)(JNIEnv *env, jobject o, jint h) { return 1; /* SCREENED */ }
F(Document, jint, getTOCRoot0)(JNIEnv *env, jobject o, jint h)
{
	DOC_OR(0)
	int r = d->ntoc ? d->toc_root : 0;
	leave(env);
	return r;
}
F(Document, jintArray, getBookmarks0)(JNIEnv *env, jobject o, jint h)
{
	DOC_OR(NULL)
	jintArray a = (*env)->NewIntArray(env, d->nbm);
	(*env)->SetIntArrayRegion(env, a, 0, d->nbm, d->bms);
	leave(env);
	return a;
}
F(Document, jbyteArray, getBookmarkImage0)(JNIEnv *env, jobject o, jint h, jint bh)
{
	DOC_OR(NULL)
	Bm *b = get(bh, K_BM);
	jbyteArray a = NULL;
	if (b && b->img) {
		a = (*env)->NewByteArray(env, b->imglen);
		(*env)->SetByteArrayRegion(env, a, 0, b->imglen, (jbyte *)b->img);
	}
	leave(env);
	return a;
}
F(Document, void, setBookmarkImage0)(JNIEnv *env, jobject o, jint h, jint bh, jbyteArray img)
{
	DOC_OR()
	Bm *b = get(bh, K_BM);
	if (b) {
		free(b->img);
		b->img = NULL, b->imglen = img ? (*env)->GetArrayLength(env, img) : 0;
		if (img) (*env)->GetByteArrayRegion(env, img, 0, b->imglen, (jbyte *)(b->img = malloc(b->imglen + 1)));
		bm_save(d);
	}
	leave(env);
}
F(Document, jint, newBookmark0)(JNIEnv *env, jobject o, jint h, jstring anchor, jstring bgn, jstring end)
{
	char *v[3] = {jutf8(env, anchor), jutf8(env, bgn), jutf8(env, end)};
	static const char *k[3] = {"anchor", "bgn", "end"};
	Sb b = {0};
	int bh = 0;
	sb_str(&b, "{");
	for (int i = 0; i < 3; i++)
		if (v[i]) sb_fmt(&b, "%s\"%s\":", b.n > 1 ? "," : "", k[i]), sb_json(&b, v[i]);
	sb_str(&b, "}");
	lock();
	Doc *d = live(h, K_DOC);
	if (d) {
		bh = bm_new(h, d, b.s);
		bm_save(d);
		bm_sync(bh, 0);
	}
	leave(env);
	for (int i = 0; i < 3; i++) free(v[i]);
	free(b.s);
	return bh;
}
F(Document, void, delBookmark0)(JNIEnv *env, jobject o, jint h, jint bh)
{
	DOC_OR()
	if (get(bh, K_BM)) {
		pull(d->bms, &d->nbm, bh);
		bm_sync(bh, 1);
		drop(bh);
		bm_save(d);
	}
	leave(env);
}
F(Document, jstring, getBeginLocation0)(JNIEnv *env, jobject o, jint h)
{
	char u[64];
	uri_of(u, 0);
	return jstr(env, u);
}
F(Document, jstring, getEndLocation0)(JNIEnv *env, jobject o, jint h)
{
	char u[64];
	DOC_OR(NULL)
	uri_of(u, MAX(0, d->n - 1));
	leave(env);
	return jstr(env, u);
}
F(Document, jint, getPageCount0)(JNIEnv *env, jobject o, jint h)
{
	DOC_OR(0)
	int n = d->npages;
	leave(env);
	return n;
}
F(Document, jint, getSectionCount0)(JNIEnv *env, jobject o, jint h) { return 1; }
F(Document, void, setPageCrop0)(JNIEnv *env, jobject o, jint h, jint pg, jfloat l, jfloat t, jfloat r, jfloat b)
{
	DOC_OR()
	if (pg >= -3 && pg < d->npages) {
		float v[4] = {l, t, r, b};
		pg += 3;
		d->crop[pg * 5] = 1;
		for (int i = 0; i < 4; i++) d->crop[pg * 5 + 1 + i] = (uint16_t)lrintf(MAX(0, MIN(1, v[i])) * 65535);
	}
	leave(env);
}
F(Document, jboolean, hasPageCrop0)(JNIEnv *env, jobject o, jint h, jint pg)
{
	DOC_OR(0)
	int r = pg >= -3 && pg < d->npages && d->crop[(pg + 3) * 5];
	leave(env);
	return r;
}
F(Document, jlong, getPageCrop0)(JNIEnv *env, jobject o, jint h, jint pg)
{
	DOC_OR(0)
	uint64_t r = 0; /* no crop: no margins cut */
	if (pg >= -3 && pg < d->npages && d->crop[(pg += 3) * 5])
		r = d->crop[pg * 5 + 1] | (uint64_t)d->crop[pg * 5 + 2] << 16 | (uint64_t)d->crop[pg * 5 + 3] << 32
			| (uint64_t)d->crop[pg * 5 + 4] << 48;
	leave(env);
	return (jlong)r;
}
F(Document, void, delPageCrop0)(JNIEnv *env, jobject o, jint h, jint pg)
{
	DOC_OR()
	if (pg >= -3 && pg < d->npages) d->crop[(pg + 3) * 5] = 0;
	leave(env);
}

/* Plain-text notes file (page, quoted text, note per bookmark) beside the book, else in the
 * profile; the outcome is reported through notifyError with source NOTES_EXPORT. */
F(Document, void, exportBookmarks0)(JNIEnv *env, jobject o, jint h, jstring path, jstring locale)
{
	char *p, alt[4200];
	FILE *f = NULL;
	DOC_OR()
	p = jutf8(env, path);
	if (!p) {
		p = malloc(strlen(d->path) + 16);
		sprintf(p, "%s.notes.txt", d->path);
		if (!(f = fopen(p, "w"))) snprintf(alt, sizeof alt, "%s/%s.notes.txt", g_prof, d->title), free(p), p = strdup(alt);
	}
	if (f || (f = fopen(p, "w"))) {
		fprintf(f, "%s\n\n", d->title);
		for (int i = 0; i < d->nbm; i++) {
			Bm *b = get(d->bms[i], K_BM);
			char *t = json_str(b->json, "text"), *n = json_str(b->json, "note"), *u = json_str(b->json, "anchor");
			if (!u) u = json_str(b->json, "bgn");
			int off = parse_uri(d, u);
			if (!strstr(b->json, "\"deleted\":true"))
				fprintf(f, "p. %d%s%s%s\n%s%s\n\n", MAX(0, off) / PAGE_CHARS + 1, t ? "  \"" : "", t ? t : "",
					t ? "\"" : "", n ? "  " : "", n ? n : "");
			free(t); free(n); free(u);
		}
		fclose(f);
		post(E_ERR, h, 0, 0, 9, 0, 0, 0, p); /* INFO, NOTES_EXPORT */
	} else post(E_ERR, h, 0, 2, 9, 0, 0, 0, p); /* ERROR */
	leave(env);
	free(p);
}

/* ================================================================== ScrManager */
#define SM_OR(ret) Smgr *s; Doc *d; lock(); if (!(s = get(h, K_SMGR)) || !(d = get(s->doc, K_DOC))) { leave(env); return ret; }

F(ScrManager, jboolean, closeScrManager0)(JNIEnv *env, jobject o, jint h)
{
	lock();
	smgr_close(h);
	leave(env);
	return JNI_TRUE;
}
F(ScrManager, jint, displayMode0)(JNIEnv *env, jobject o, jint h) { Smgr *s = get(h, K_SMGR); return s ? s->mode : 0; }
F(ScrManager, jint, displayScale0)(JNIEnv *env, jobject o, jint h) { Smgr *s = get(h, K_SMGR); return s ? s->scale : 0; }
F(ScrManager, jint, getPagination0)(JNIEnv *env, jobject o, jint h) { return 1; }
F(ScrManager, jint, getScreenWidth0)(JNIEnv *env, jobject o, jint h, jint sect, jint scrn)
{
	Smgr *s = get(h, K_SMGR);
	return s && !sect && scrn >= 0 && scrn < s->nscr ? s->w : 0;
}
F(ScrManager, jint, getScreenHeight0)(JNIEnv *env, jobject o, jint h, jint sect, jint scrn)
{
	Smgr *s = get(h, K_SMGR);
	return s && !sect && scrn >= 0 && scrn < s->nscr ? s->h : 0;
}
F(ScrManager, jint, getSheetWidth0)(JNIEnv *env, jobject o, jint h, jint pg) { Smgr *s = get(h, K_SMGR); return s ? s->w : 0; }
F(ScrManager, jint, getSheetHeight0)(JNIEnv *env, jobject o, jint h, jint pg) { Smgr *s = get(h, K_SMGR); return s ? s->h : 0; }
F(ScrManager, jfloat, getPageScaleFactor0)(JNIEnv *env, jobject o, jint h, jint pg) { Smgr *s = get(h, K_SMGR); return s ? s->spage : 1; }
F(ScrManager, jfloat, getOrigScaleFactor0)(JNIEnv *env, jobject o, jint h, jint pg) { return 1; }
F(ScrManager, jfloat, scalePage0)(JNIEnv *env, jobject o, jint h) { Smgr *s = get(h, K_SMGR); return s ? s->spage : 1; }
F(ScrManager, jfloat, fontSize0)(JNIEnv *env, jobject o, jint h) { Smgr *s = get(h, K_SMGR); return s ? s->font : 12; }
F(ScrManager, jobject, getBookStaticLayout0)(JNIEnv *env, jobject o, jint h)
{
	Smgr *s = get(h, K_SMGR);
	return s ? (*env)->NewDirectByteBuffer(env, s->stl, s->stlsz) : NULL;
}

/* The range between the two ends set by setScrPos0, widened to whole words for text. */
static void sel_compute(int sh)
{
	Sel *x = get(sh, K_SEL);
	Smgr *s = x ? get(x->smgr, K_SMGR) : NULL;
	Doc *d = s ? get(s->doc, K_DOC) : NULL;
	int a, z;
	if (!d || !x->set[0]) return;
	a = x->off[0], z = x->set[1] ? x->off[1] : a;
	if (z < a) { int t = a; a = z; z = t; }
	if (!x->shot) {
		while (a > 0 && a < d->n && wordch(d->t[a]) && wordch(d->t[a - 1])) a--;
		while (z < d->n && wordch(d->t[z])) z++;
	}
	x->a = a, x->b = MAX(z, MIN(a + 1, d->n)), x->done = 1;
	post(E_OBJ, x->smgr, sh, 7, 0, 0, 0, 0, NULL);
}
static void sel_select(JNIEnv *env, jint h, jint sh, int shot)
{
	Sel *x;
	lock();
	if ((x = get(sh, K_SEL)) && get(h, K_SMGR)) x->shot = shot, sel_compute(sh);
	leave(env);
}
F(ScrManager, void, selectText0)(JNIEnv *env, jobject o, jint h, jint sh) { sel_select(env, h, sh, 0); }
F(ScrManager, void, selectShot0)(JNIEnv *env, jobject o, jint h, jint sh) { sel_select(env, h, sh, 1); }

F(ScrManager, void, setCurrentPos0)(JNIEnv *env, jobject o, jint h, jint rid, jfloat page, jint sect, jint scrn,
	jint x, jint y)
{
	SM_OR()
	s->cur = MAX(0, MIN(scrn, s->nscr - 1)), s->cury = y;
	if (!s->exit) update_images(h, s);
	leave(env);
}
F(ScrManager, void, requestScrPos0)(JNIEnv *env, jobject o, jint h, jint rid, jfloat page, jint sect, jint scrn,
	jint x, jint y)
{
	SM_OR()
	if (s->mode != 4) s->tgt = MAX(0, MIN(scrn, s->nscr - 1));
	if (!s->exit) update_images(h, s);
	leave(env);
}
/* http(s) links written in the text of a screen, as EXTERNAL links. */
F(ScrManager, jobjectArray, getLinks0)(JNIEnv *env, jobject o, jint h, jint sect, jint scrn)
{
	jclass lc = (*env)->FindClass(env, "com/cyvevo/bookviewer/lib/ScrLink");
	jmethodID ctor = (*env)->GetMethodID(env, lc, "<init>", "(IILjava/lang/String;[I)V");
	jobject lk[64];
	int n = 0;
	SM_OR(NULL)
	for (int L = scrn * s->lps; L < MIN(s->nl, (scrn + 1) * s->lps) && scrn >= 0; L++) {
		const jchar *t = d->t + s->ls[L];
		for (int c = 0; c + 7 < s->ll[L] && n < 64; c++) {
			int e = c;
			if (t[c] != 'h' || t[c + 1] != 't' || t[c + 2] != 't' || t[c + 3] != 'p') continue;
			if (t[c + 4] == ':' && t[c + 5] == '/' && t[c + 6] == '/') e = c + 7;
			else if (t[c + 4] == 's' && t[c + 5] == ':' && t[c + 6] == '/' && t[c + 7] == '/') e = c + 8;
			else continue;
			while (e < s->ll[L] && t[e] != ' ') e++;
			int r[6];
			line_rect(s, L, c, e, 0, r);
			jintArray co = (*env)->NewIntArray(env, 6);
			(*env)->SetIntArrayRegion(env, co, 0, 6, r);
			jstring u = (*env)->NewString(env, t + c, e - c);
			lk[n++] = (*env)->NewObject(env, lc, ctor, s->ls[L] + c, 3, u, co);
			(*env)->DeleteLocalRef(env, u);
			(*env)->DeleteLocalRef(env, co);
			c = e;
		}
		for (int k = 0; k < d->nlk && n < 64; k++) { /* the part of a markup link on this line */
			int a = MAX(d->lk[k].a, s->ls[L]), e = MIN(d->lk[k].b, s->ls[L] + s->ll[L]), r[6];
			char ub[64];
			if ((d->lk[k].off < 0 && d->lk[k].kind != 2) || a >= e) continue;
			line_rect(s, L, a - s->ls[L], e - s->ls[L], 0, r);
			uri_of(ub, d->lk[k].off);
			jintArray co = (*env)->NewIntArray(env, 6);
			(*env)->SetIntArrayRegion(env, co, 0, 6, r);
			jstring u = jstr(env, d->lk[k].kind == 2 ? d->lk[k].id : ub); /* a page: its href */
			lk[n++] = (*env)->NewObject(env, lc, ctor, a, d->lk[k].kind, u, co);
			(*env)->DeleteLocalRef(env, u);
			(*env)->DeleteLocalRef(env, co);
		}
	}
	leave(env);
	jobjectArray a = (*env)->NewObjectArray(env, n, lc, NULL);
	for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, lk[i]), (*env)->DeleteLocalRef(env, lk[i]);
	return a;
}
F(ScrManager, jboolean, scrollToUri0)(JNIEnv *env, jobject o, jint h, jstring uri)
{
	char *u = jutf8(env, uri);
	int off;
	SM_OR((free(u), JNI_FALSE))
	if ((off = parse_uri(d, u)) >= 0) post_pos(h, s, d, off);
	leave(env);
	free(u);
	return off >= 0;
}
F(ScrManager, jstring, getCurrentLocation0)(JNIEnv *env, jobject o, jint h, jboolean specific)
{
	char u[64];
	SM_OR(NULL)
	uri_of(u, cur_off(s, d));
	leave(env);
	return jstr(env, u);
}
F(ScrManager, jint, getExitFlags0)(JNIEnv *env, jobject o, jint h) { Smgr *s = get(h, K_SMGR); return s ? s->exit : 2; }
F(ScrManager, void, setExitFlags0)(JNIEnv *env, jobject o, jint h, jint f) { Smgr *s = get(h, K_SMGR); if (s) s->exit = f; }
F(ScrManager, jboolean, isMultiColumn0)(JNIEnv *env, jobject o, jint h) { return JNI_FALSE; }

/* ================================================================== ScrPos */
F(ScrPos, jfloat, resolveScrollPage0)(JNIEnv *env, jobject o, jint h, jint rid, jint sect, jint y)
{
	float r;
	SM_OR(NAN)
	r = sect ? NAN : (float)off_at(s, d, 0, 0, -y) / PAGE_CHARS;
	leave(env);
	return r;
}
F(ScrPos, jfloat, resolveScreenPage0)(JNIEnv *env, jobject o, jint h, jint rid, jint sect, jint scrn)
{
	float r;
	SM_OR(NAN)
	r = sect || scrn < 0 || scrn >= s->nscr ? NAN : (float)s->ls[MIN(scrn * s->lps, s->nl - 1)] / PAGE_CHARS;
	leave(env);
	return r;
}

/* ================================================================== ScrImage */
static int img_geo(jint h, int what)
{
	Img *im = get(h, K_IMG);
	Smgr *s = im ? get(im->smgr, K_SMGR) : NULL;
	if (!s) return 0;
	return what == 0 ? im->scrn : what == 1 ? (s->mode == 4 ? im->scrn * s->h : 0) : what == 2 ? s->w : s->h;
}
F(ScrImage, jboolean, needSurfaceData0)(JNIEnv *env, jclass c, jint h) { return live(h, K_IMG) != NULL; }
F(ScrImage, jboolean, isMultiColumn0)(JNIEnv *env, jclass c, jint h) { return JNI_FALSE; }
F(ScrImage, jint, getSectNo0)(JNIEnv *env, jclass c, jint h) { return 0; }
F(ScrImage, jint, getScreNo0)(JNIEnv *env, jclass c, jint h) { return img_geo(h, 0); }
F(ScrImage, jint, getXoffs0)(JNIEnv *env, jclass c, jint h) { return 0; }
F(ScrImage, jint, getYoffs0)(JNIEnv *env, jclass c, jint h) { return img_geo(h, 1); }
F(ScrImage, jint, getWidth0)(JNIEnv *env, jclass c, jint h) { return img_geo(h, 2); }
F(ScrImage, jint, getHeight0)(JNIEnv *env, jclass c, jint h) { return img_geo(h, 3); }

static uint32_t *render_locked(jint h, int w, int hh)
{
	uint32_t *px;
	lock();
	px = render(h, w, hh);
	pthread_mutex_unlock(&mx);
	return px;
}
static unsigned lum(uint32_t c) { return ((c >> 16 & 255) * 3 + (c >> 8 & 255) * 6 + (c & 255)) / 10; }

/* Filled row by row through Bitmap.setPixels (an A8 bitmap gets the brightness as alpha). */
F(ScrImage, jboolean, fillBitmap0)(JNIEnv *env, jclass c, jint h, jobject bmp)
{
	jclass bc = (*env)->GetObjectClass(env, bmp);
	int w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	int hh = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	jmethodID sp = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
	uint32_t *px = render_locked(h, w, hh);
	jintArray row;
	if (!px) return JNI_FALSE;
	row = (*env)->NewIntArray(env, w);
	for (int y = 0; y < hh && !(*env)->ExceptionCheck(env); y++) {
		uint32_t *r = px + (size_t)y * w;
		if (g_depth == 1)
			for (int x = 0; x < w; x++) r[x] = lum(r[x]) << 24;
		(*env)->SetIntArrayRegion(env, row, 0, w, (jint *)r);
		(*env)->CallVoidMethod(env, bmp, sp, row, 0, w, 0, y, w, 1);
	}
	free(px);
	return !(*env)->ExceptionCheck(env);
}
/* depth 4: R,G,B,A bytes; 2: RGB565; 1: grey */
static void to_buffer(uint32_t *px, unsigned char *out, int w, int h, int stride, int cd)
{
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			uint32_t p = px[(size_t)y * w + x];
			unsigned char *q = out + (size_t)y * stride + x * cd;
			if (cd == 4) q[0] = p >> 16, q[1] = p >> 8, q[2] = p, q[3] = 255;
			else if (cd == 2) *(uint16_t *)q = (p >> 8 & 0xF800) | (p >> 5 & 0x07E0) | (p >> 3 & 0x1F);
			else *q = lum(p);
		}
}
F(ScrImage, jboolean, fillBuffer0)(JNIEnv *env, jclass c, jint h, jobject bb, jint w, jint hh, jint stride, jint cd)
{
	unsigned char *out = (*env)->GetDirectBufferAddress(env, bb);
	jlong cap = (*env)->GetDirectBufferCapacity(env, bb);
	uint32_t *px;
	if (!out || (cd != 1 && cd != 2 && cd != 4) || hh <= 0 || (jlong)(hh - 1) * stride + (jlong)w * cd > cap) return JNI_FALSE;
	if (!(px = render_locked(h, w, hh))) return JNI_FALSE;
	to_buffer(px, out, w, hh, stride, cd);
	free(px);
	return JNI_TRUE;
}
/* Uploaded with android.opengl.GLES20 into the given texture (RGBA bytes). */
F(ScrImage, jboolean, fillTexture0)(JNIEnv *env, jclass c, jint h, jint tex, jint tw, jint th)
{
	int w = MIN(tw, img_geo(h, 2)), hh = MIN(th, img_geo(h, 3));
	uint32_t *px = render_locked(h, w, hh);
	jclass gl = (*env)->FindClass(env, "android/opengl/GLES20");
	unsigned char *rgba;
	if (!px || !gl) { free(px); return JNI_FALSE; }
	to_buffer(px, rgba = malloc((size_t)w * hh * 4), w, hh, w * 4, 4);
	free(px);
	jobject buf = (*env)->NewDirectByteBuffer(env, rgba, (jlong)w * hh * 4);
	(*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glBindTexture", "(II)V"), 0x0DE1, tex);
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glTexSubImage2D", "(IIIIIIIILjava/nio/Buffer;)V"),
			0x0DE1, 0, 0, 0, w, hh, 0x1908, 0x1401, buf);
	free(rgba);
	return !(*env)->ExceptionCheck(env);
}

/* ================================================================== ScrSelection */
#define SEL_OR(ret) Sel *x; Smgr *s; Doc *d; lock(); \
	if (!(x = get(h, K_SEL)) || !(s = get(x->smgr, K_SMGR)) || !(d = get(s->doc, K_DOC))) { leave(env); return ret; }

F(ScrSelection, jint, newScrSelection0)(JNIEnv *env, jclass c, jint smgr)
{
	int h = 0;
	lock();
	Smgr *s = live(smgr, K_SMGR);
	if (s) {
		Sel *x = calloc(1, sizeof *x);
		x->smgr = smgr, x->key = 3 << 24, x->a = x->b = -1; /* GENERIC */
		push(&s->sels, &s->nsel, h = obj_new(K_SEL, x, 1));
	}
	leave(env);
	return h;
}
F(ScrSelection, jint, getKey0)(JNIEnv *env, jclass c, jint h) { Sel *x = get(h, K_SEL); return x ? x->key : 4 << 24; }
F(ScrSelection, jstring, getText0)(JNIEnv *env, jclass c, jint h)
{
	int a, z, anc;
	jstring r = NULL;
	SEL_OR(NULL)
	sel_range(x, d, &a, &z, &anc);
	if (a >= 0 && z > a) r = (*env)->NewString(env, d->t + a, z - a);
	leave(env);
	return r;
}
static jstring sel_uri(JNIEnv *env, jint h, int which)
{
	int v[3];
	char u[64];
	SEL_OR(NULL)
	sel_range(x, d, v, v + 1, v + 2);
	if (which == 2 && !x->bm) v[2] = -1; /* a plain selection has no anchor of its own */
	leave(env);
	if (v[which] < 0) return NULL;
	uri_of(u, v[which]);
	return jstr(env, u);
}
F(ScrSelection, jstring, getStartUri0)(JNIEnv *env, jclass c, jint h) { return sel_uri(env, h, 0); }
F(ScrSelection, jstring, getStopUri0)(JNIEnv *env, jclass c, jint h) { return sel_uri(env, h, 1); }
F(ScrSelection, jstring, getAnchorUri0)(JNIEnv *env, jclass c, jint h) { return sel_uri(env, h, 2); }
static float sel_page(JNIEnv *env, jint h, int which)
{
	int v[3];
	SEL_OR(NAN)
	sel_range(x, d, v, v + 1, v + 2);
	leave(env);
	return v[which] < 0 ? NAN : (float)v[which] / PAGE_CHARS;
}
F(ScrSelection, jfloat, getStartPage0)(JNIEnv *env, jclass c, jint h) { return sel_page(env, h, 0); }
F(ScrSelection, jfloat, getStopPage0)(JNIEnv *env, jclass c, jint h) { return sel_page(env, h, 1); }
F(ScrSelection, jboolean, intersects0)(JNIEnv *env, jclass c, jint h, jint h2)
{
	int a, z, anc, a2, z2, r = 0;
	SEL_OR(JNI_FALSE)
	Sel *y = get(h2, K_SEL);
	Smgr *s2 = y ? get(y->smgr, K_SMGR) : NULL;
	if (s2 && s2->doc == s->doc) {
		sel_range(x, d, &a, &z, &anc);
		sel_range(y, d, &a2, &z2, &anc);
		r = a >= 0 && a2 >= 0 && a < z2 && a2 < z;
	}
	leave(env);
	return r;
}
F(ScrSelection, void, setScrPos0)(JNIEnv *env, jclass c, jint h, jint mode, jint sect, jint scrn, jint px, jint py)
{
	SEL_OR()
	if (mode == 0 || mode == 1) {
		int a, z, anc;
		sel_range(x, d, &a, &z, &anc);
		if (!x->set[!mode] && a >= 0 && z > a) x->set[!mode] = 1, x->off[!mode] = mode ? a : z; /* keep the other end */
		x->set[mode] = sect >= 0;
		x->off[mode] = off_at(s, d, scrn, px, py);
		x->pos[mode][0] = scrn, x->pos[mode][1] = px, x->pos[mode][2] = py;
		if (x->done) sel_compute(h);
	}
	leave(env);
}
static jintArray sel_coords(JNIEnv *env, jint h, int anchor)
{
	int a, z, anc, la, lz, r[6];
	jintArray out;
	SEL_OR(NULL)
	sel_range(x, d, &a, &z, &anc);
	out = (*env)->NewIntArray(env, 0);
	if (anchor && anc >= 0) {
		la = line_of(s, anc);
		line_rect(s, la, 0, 1, 1, r);
		out = (*env)->NewIntArray(env, 6);
		(*env)->SetIntArrayRegion(env, out, 0, 6, r);
	} else if (!anchor && x->shot && x->set[0]) { /* a screenshot covers the rectangle of its two points */
		int *p = x->pos[0], *q = x->set[1] ? x->pos[1] : x->pos[0];
		int v[6] = {0, p[0], MIN(p[1], q[1]), MIN(p[2], q[2]), abs(q[1] - p[1]), abs(q[2] - p[2])};
		out = (*env)->NewIntArray(env, 6);
		(*env)->SetIntArrayRegion(env, out, 0, 6, v);
	} else if (!anchor && a >= 0 && z > a) {
		int n = 0, *v;
		la = line_of(s, a), lz = line_of(s, z - 1);
		v = malloc((lz - la + 1) * 6 * sizeof(int));
		for (int L = la; L <= lz; L++) {
			int c0 = L == la ? a - s->ls[L] : 0, c1 = L == lz ? z - s->ls[L] : s->ll[L];
			c0 = MAX(0, MIN(c0, s->ll[L])), c1 = MAX(0, MIN(c1, s->ll[L]));
			if (c1 > c0) line_rect(s, L, c0, c1, 1, v + 6 * n++);
		}
		out = (*env)->NewIntArray(env, n * 6);
		(*env)->SetIntArrayRegion(env, out, 0, n * 6, v);
		free(v);
	}
	leave(env);
	return out;
}
F(ScrSelection, jintArray, getCoords0)(JNIEnv *env, jclass c, jint h) { return sel_coords(env, h, 0); }
F(ScrSelection, jintArray, getAnchor0)(JNIEnv *env, jclass c, jint h) { return sel_coords(env, h, 1); }

/* ================================================================== ScrSearch */
F(ScrSearch, jint, newScrSearch0)(JNIEnv *env, jclass c, jint smgr, jstring text, jint dir, jboolean word)
{
	int h = 0, n = text ? (*env)->GetStringLength(env, text) : 0;
	lock();
	if (live(smgr, K_SMGR) && n > 0) {
		Srch *r = calloc(1, sizeof *r);
		r->smgr = smgr, r->plen = n, r->word = word;
		(*env)->GetStringRegion(env, text, 0, n, r->pat = malloc(n * sizeof(jchar)));
		for (int i = 0; i < n; i++) r->pat[i] = fold(r->pat[i]);
		h = obj_new(K_SRCH, r, 1);
	}
	leave(env);
	return h;
}
/* Finds every match at once (up to 1000): SEARCH selections, then SC_SEARCH_UPDATE/COMPLETE. */
F(ScrSearch, jboolean, searchStart0)(JNIEnv *env, jclass c, jint h)
{
	Srch *r;
	Smgr *s;
	Doc *d;
	lock();
	if (!(r = get(h, K_SRCH)) || !(s = live(r->smgr, K_SMGR)) || !(d = get(s->doc, K_DOC))) { leave(env); return JNI_FALSE; }
	srch_clear(r);
	post(E_BUSY, r->smgr, 0, 1, 1, 0, 0, 0, NULL);
	for (int i = 0; i + r->plen <= d->n && r->nsel < 1000; i++) {
		int k = 0;
		while (k < r->plen && fold(d->t[i + k]) == r->pat[k]) k++;
		if (k < r->plen || (r->word && ((i > 0 && wordch(d->t[i - 1])) || (i + k < d->n && wordch(d->t[i + k]))))) continue;
		Sel *x = calloc(1, sizeof *x);
		x->smgr = r->smgr, x->key = 2 << 24 | (++g_hits & 0xFFFFFF), x->a = i, x->b = i + k, x->done = 1, x->srch = h;
		int sh = obj_new(K_SEL, x, 0);
		push(&r->sels, &r->nsel, sh);
		push(&s->sels, &s->nsel, sh);
		post(E_SEL, r->smgr, sh, 0, 0, 0, 0, 0, NULL);
		i += k - 1;
	}
	post(E_BUSY, r->smgr, 0, 1, 0, 0, 0, 0, NULL);
	post(E_STATE, r->smgr, 0, 10, 0, 0, 0, 0, NULL);
	post(E_STATE, r->smgr, 0, 11, 0, 0, 0, 0, NULL);
	leave(env);
	return JNI_TRUE;
}
F(ScrSearch, void, searchPause0)(JNIEnv *env, jclass c, jint h) {}
F(ScrSearch, void, searchResume0)(JNIEnv *env, jclass c, jint h) {}
F(ScrSearch, void, searchStop0)(JNIEnv *env, jclass c, jint h) {}
F(ScrSearch, void, updateSelections0)(JNIEnv *env, jclass c, jint h)
{
	Srch *r;
	lock();
	if ((r = get(h, K_SRCH)))
		for (int i = 0; i < r->nsel; i++) post(E_OBJ, r->smgr, r->sels[i], 7, 0, 0, 0, 0, NULL);
	leave(env);
}
F(ScrSearch, jintArray, getSelections0)(JNIEnv *env, jclass c, jint h)
{
	Srch *r;
	jintArray a = NULL;
	lock();
	if ((r = get(h, K_SRCH))) { /* the selection keys, as ScrManager.getScrSelection looks them up */
		a = (*env)->NewIntArray(env, r->nsel);
		for (int i = 0; i < r->nsel; i++) (*env)->SetIntArrayRegion(env, a, i, 1, &((Sel *)get(r->sels[i], K_SEL))->key);
	}
	leave(env);
	return a;
}
F(ScrSearch, jint, getSelectionsCount0)(JNIEnv *env, jclass c, jint h) { Srch *r = get(h, K_SRCH); return r ? r->nsel : 0; }

/* ================================================================== BookmarkItem, TOCItem */
F(BookmarkItem, void, setJsonValue0)(JNIEnv *env, jclass c, jint dh, jint h, jstring json)
{
	char *j = jutf8(env, json);
	Bm *b;
	Doc *d;
	lock();
	if (j && (b = get(h, K_BM)) && (d = get(b->doc, K_DOC))) {
		free(b->json);
		b->json = j, j = NULL;
		bm_save(d);
		if (tab[h].lib) bm_sync(h, 0);
	}
	leave(env);
	free(j);
}
F(BookmarkItem, void, updateSelections0)(JNIEnv *env, jclass c, jint h)
{
	lock();
	if (live(h, K_BM)) bm_sync(h, 0);
	leave(env);
}
F(BookmarkItem, jstring, getJsonValue0)(JNIEnv *env, jclass c, jint h)
{
	char *j;
	Bm *b;
	lock();
	j = (b = get(h, K_BM)) ? strdup(b->json) : NULL;
	leave(env);
	jstring r = jstr(env, j);
	free(j);
	return r;
}
F(BookmarkItem, jint, getIndex0)(JNIEnv *env, jclass c, jint h) { Bm *b = get(h, K_BM); return b ? b->index : 0; }

F(TOCItem, jstring, getText0)(JNIEnv *env, jclass c, jint h)
{
	jstring r = NULL;
	lock();
	Toc *t = get(h, K_TOC);
	Doc *d = t ? get(t->doc, K_DOC) : NULL;
	if (t && t->txt) r = (*env)->NewString(env, t->txt, t->tlen);
	else if (d) r = jstr(env, d->title);
	leave(env);
	return r;
}
F(TOCItem, jstring, getUri0)(JNIEnv *env, jclass c, jint h)
{
	char u[64];
	Toc *t = get(h, K_TOC);
	if (!t) return NULL;
	uri_of(u, t->off);
	return jstr(env, u);
}
F(TOCItem, jfloat, getPageNo0)(JNIEnv *env, jclass c, jint h)
{
	Toc *t = get(h, K_TOC);
	return t ? t->off / PAGE_CHARS + 1 : NAN;
}
F(TOCItem, jintArray, getChidlren0)(JNIEnv *env, jclass c, jint h)
{
	jintArray a = NULL;
	lock();
	Toc *t = get(h, K_TOC);
	if (t && t->nch) {
		a = (*env)->NewIntArray(env, t->nch);
		(*env)->SetIntArrayRegion(env, a, 0, t->nch, t->ch);
	}
	leave(env);
	return a;
}
