/*
 * Stand-in for the native library "Local" of the dispatcher: its local search engine, launcher
 * and indexer, a Windows DLL that this machine can't have. It searches the files under the folder
 * named by the environment variable DISPATCHER_DOCS; the launcher and the indexer print what they
 * would open on standard output. Built by stubs/build.sh.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <ftw.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAX_WORDS 32
#define MAX_READ (1 << 20)
#define NO_INDEX "error=-536608251"

typedef struct { char *s; size_t len, cap; } Buf;
typedef struct { char *path; long ino; time_t mtime; char *title; char *text; } Doc;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *words[MAX_WORDS], *nots[MAX_WORDS], *location;
static int nwords, nnots;
static long wordDocs[MAX_WORDS];
static Doc *docs;
static int ndocs, capDocs, nextDoc, lastDoc;
static long findIno;
static char *foundPath;

static void add(Buf *b, const char *s, size_t n)
{
	if (b->len + n + 1 > b->cap) {
		b->cap = (b->len + n + 1) * 2;
		b->s = realloc(b->s, b->cap);
	}
	/* only plain ASCII goes back to Java */
	for (size_t i = 0; i < n; i++)
		b->s[b->len++] = (s[i] & 0x80) ? '?' : s[i];
	b->s[b->len] = 0;
}

static void adds(Buf *b, const char *s) { add(b, s, strlen(s)); }

/* the value of name in "?pg=q&fmt=.&q=...&stq=&what=docs", as a new string */
static char *param(const char *query, const char *name)
{
	size_t n = strlen(name);
	for (const char *p = query; *p; p++) {
		if ((p == query || p[-1] == '&' || p[-1] == '?') && !strncmp(p, name, n) && p[n] == '=') {
			const char *v = p + n + 1, *e = strchr(v, '&');
			return strndup(v, e ? (size_t) (e - v) : strlen(v));
		}
	}
	return strdup("");
}

/* the words of text, lowercased, as new strings */
static int split(char *text, char **out)
{
	int n = 0;
	for (char *t = strtok(text, " \t"); t && n < MAX_WORDS; t = strtok(NULL, " \t")) {
		while (*t == '"' || *t == '+')
			t++;
		size_t len = strlen(t);
		while (len && t[len - 1] == '"')
			t[--len] = 0;
		for (char *c = t; *c; c++)
			*c = tolower((unsigned char) *c);
		if (len)
			out[n++] = strdup(t);
	}
	return n;
}

static void clear(void)
{
	for (int i = 0; i < ndocs; i++) {
		free(docs[i].path);
		free(docs[i].title);
		free(docs[i].text);
	}
	ndocs = nextDoc = lastDoc = 0;
	free(location);
	location = NULL;
	for (int i = 0; i < nwords; i++)
		free(words[i]);
	for (int i = 0; i < nnots; i++)
		free(nots[i]);
	nwords = nnots = 0;
}

static char *readFile(const char *path)
{
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	char *data = malloc(MAX_READ + 1);
	data[fread(data, 1, MAX_READ, f)] = 0;
	fclose(f);
	return data;
}

/* counts the whole-word occurrences of each word in the lowercased text */
static void countWords(const char *text, char **list, int n, long *counts)
{
	const char *p = text;
	memset(counts, 0, n * sizeof(long));
	while (*p) {
		while (*p && !isalnum((unsigned char) *p))
			p++;
		const char *start = p;
		while (isalnum((unsigned char) *p))
			p++;
		for (int i = 0; i < n; i++)
			if ((size_t) (p - start) == strlen(list[i]) && !strncmp(start, list[i], p - start))
				counts[i]++;
	}
}

/* the title of an html page, else the file name; the text without tags, white space folded */
static void describe(Doc *d, const char *data)
{
	const char *t = strcasestr(data, "<title>"), *e = t ? strcasestr(t, "</title>") : NULL;
	if (t && e)
		d->title = strndup(t + 7, e - t - 7);
	else
		d->title = strdup(strrchr(d->path, '/') + 1);
	char *text = malloc(121);
	int n = 0, inTag = 0, space = 1;
	const char *body = strcasestr(data, "</head>");
	for (const char *p = body ? body : data; *p && n < 120; p++) {
		if (*p == '<')
			inTag = 1;
		else if (*p == '>')
			inTag = 0;
		else if (!inTag && isspace((unsigned char) *p)) {
			if (!space)
				text[n++] = ' ';
			space = 1;
		} else if (!inTag && isprint((unsigned char) *p)) {
			text[n++] = *p;
			space = 0;
		}
	}
	text[n] = 0;
	d->text = text;
	for (char *c = d->title; *c; c++)
		if (*c == '\r' || *c == '\n')
			*c = ' ';
}

static int visit(const char *path, const struct stat *st, int type, struct FTW *ftw)
{
	(void) ftw;
	if (type != FTW_F || !S_ISREG(st->st_mode) || (location && strcasecmp(path, location)))
		return 0;
	char *data = readFile(path);
	if (!data)
		return 0;
	char *lower = strdup(data);
	for (char *c = lower; *c; c++)
		*c = tolower((unsigned char) *c);
	long counts[MAX_WORDS], notCounts[MAX_WORDS];
	countWords(lower, words, nwords, counts);
	countWords(lower, nots, nnots, notCounts);
	int match = 1;
	for (int i = 0; i < nwords; i++) {
		if (counts[i])
			wordDocs[i]++;
		else
			match = 0;
	}
	for (int i = 0; i < nnots; i++)
		if (notCounts[i])
			match = 0;
	if (match) {
		if (ndocs == capDocs) {
			capDocs = capDocs ? capDocs * 2 : 16;
			docs = realloc(docs, capDocs * sizeof(Doc));
		}
		Doc *d = &docs[ndocs++];
		d->path = strdup(path);
		d->ino = (long) st->st_ino;
		d->mtime = st->st_mtime;
		describe(d, data);
	}
	free(lower);
	free(data);
	return 0;
}

static int byPath(const void *a, const void *b)
{
	return strcmp(((const Doc *) a)->path, ((const Doc *) b)->path);
}

/* runs the query and puts the header lines in out; 0 with no folder set */
static int search(const char *query, int numDocs, Buf *out)
{
	const char *root = getenv("DISPATCHER_DOCS");
	clear();
	if (!root || !*root)
		return 0;
	char *q = param(query, "q"), *r = param(query, "r"), *stq = param(query, "stq");
	if (!strncmp(q, "location:\"", 10)) {
		location = strdup(q + 10);
		char *quote = strchr(location, '"');
		if (quote)
			*quote = 0;
	} else
		nwords = split(q, words);
	nnots = split(r, nots);
	memset(wordDocs, 0, sizeof wordDocs);
	nftw(root, visit, 16, FTW_PHYS);
	qsort(docs, ndocs, sizeof(Doc), byPath);

	nextDoc = atoi(stq);
	if (nextDoc < 0 || nextDoc > ndocs)
		nextDoc = ndocs;
	lastDoc = (numDocs < 0 || nextDoc + numDocs > ndocs) ? ndocs : nextDoc + numDocs;
	char line[200];
	snprintf(line, sizeof line, "docs=%d %d %d\n", lastDoc > nextDoc ? nextDoc + 1 : 0, lastDoc, ndocs);
	adds(out, line);
	for (int i = 0; i < nwords; i++) {
		snprintf(line, sizeof line, "term=%c %ld ", wordDocs[i] ? 'y' : 'n', wordDocs[i]);
		adds(out, line);
		adds(out, words[i]);
		adds(out, "\n");
	}
	/* fmt=n asks for the count only */
	char *fmt = param(query, "fmt");
	if (!strcmp(fmt, "n"))
		lastDoc = nextDoc;
	free(fmt);
	free(q);
	free(r);
	free(stq);
	return 1;
}

static void entry(Doc *d, Buf *out)
{
	char line[100];
	strftime(line, sizeof line, "%d-%b-%y", localtime(&d->mtime));
	adds(out, "title=");
	adds(out, d->title);
	adds(out, "\ntext=");
	adds(out, d->text);
	adds(out, "\nlocation=");
	adds(out, d->path);
	adds(out, "\ndate=");
	adds(out, line);
	snprintf(line, sizeof line, "\nobjectid=%ld\n", d->ino);
	adds(out, line);
}

static jstring answer(JNIEnv *env, Buf *b)
{
	jstring s = (*env)->NewStringUTF(env, b->s ? b->s : "");
	free(b->s);
	return s;
}

/* the header lines; with all, every found document after them and the query ended */
static jstring query(JNIEnv *env, jstring jquery, jint numDocs, int all)
{
	const char *text = (*env)->GetStringUTFChars(env, jquery, NULL);
	Buf out = {0};
	pthread_mutex_lock(&lock);
	if (!search(text, numDocs, &out))
		adds(&out, NO_INDEX);
	while (all && nextDoc < lastDoc)
		entry(&docs[nextDoc++], &out);
	if (all)
		clear();
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jquery, text);
	return answer(env, &out);
}

JNIEXPORT jstring JNICALL Java_Local_startQuery(JNIEnv *env, jobject self, jstring jquery, jint numDocs)
{
	return query(env, jquery, numDocs, 0);
}

JNIEXPORT jstring JNICALL Java_Local_getNextResult(JNIEnv *env, jobject self)
{
	Buf out = {0};
	pthread_mutex_lock(&lock);
	if (nextDoc < lastDoc)
		entry(&docs[nextDoc++], &out);
	pthread_mutex_unlock(&lock);
	return answer(env, &out);
}

JNIEXPORT void JNICALL Java_Local_endQuery(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	clear();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_Local_submitQuery(JNIEnv *env, jobject self, jstring jquery, jint numDocs)
{
	return query(env, jquery, numDocs, 1);
}

static int findDoc(const char *path, const struct stat *st, int type, struct FTW *ftw)
{
	(void) type;
	(void) ftw;
	if (S_ISREG(st->st_mode) && (long) st->st_ino == findIno) {
		foundPath = strdup(path);
		return 1;
	}
	return 0;
}

JNIEXPORT jstring JNICALL Java_Local_runApp(JNIEnv *env, jobject self, jint where, jstring joid, jint oidLen)
{
	const char *oid = (*env)->GetStringUTFChars(env, joid, NULL);
	const char *root = getenv("DISPATCHER_DOCS");
	Buf out = {0};
	pthread_mutex_lock(&lock);
	findIno = atol(oid);
	foundPath = NULL;
	if (root && *root && findIno > 0)
		nftw(root, findDoc, 16, FTW_PHYS);
	if (foundPath) {
		printf("launcher: open %s\n", foundPath);
		fflush(stdout);
		free(foundPath);
	} else {
		adds(&out, "error=no found document has the id ");
		add(&out, oid, oidLen < (jint) strlen(oid) ? (size_t) oidLen : strlen(oid));
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, joid, oid);
	return answer(env, &out);
}

JNIEXPORT void JNICALL Java_Local_showIndexer(JNIEnv *env, jobject self)
{
	printf("indexer: shown for %s\n", getenv("DISPATCHER_DOCS") ? getenv("DISPATCHER_DOCS") : "no folder");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_Local_jclientInit(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_Local_jclientDeInit(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	clear();
	pthread_mutex_unlock(&lock);
}
