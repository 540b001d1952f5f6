/* Stand-in for libSKP_jni.so, the vendor video player engine (SKP stagefright/ffmpeg) behind the native methods of
 * com.cysanix.vell.PlayerControl. It decodes and draws nothing: Open reads the video size and duration from the MP4
 * header, Play runs the playback clock on a thread, and the events go back through PlayerControl.NotifyFromNative.
 * SaveThumbnail and SaveImage write a black still of the video's size as a PNG. The licence key is passed through. */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <time.h>
#include "mp4.h"

#define J(type, name) JNIEXPORT type JNICALL Java_com_cysanix_vell_PlayerControl_##name
enum { MEDIA_PREPARED = 1, MEDIA_PLAYBACK_COMPLETE = 2, MEDIA_SEEK_COMPLETE = 4, MEDIA_SET_VIDEO_SIZE = 5 };
/* used for a file without a readable MP4 header */
enum { DEFAULT_WIDTH = 640, DEFAULT_HEIGHT = 480, DEFAULT_DURATION = 1000 };

typedef struct player {
	jweak self;
	char *path;
	int width, height, duration, pos;	/* ms; pos is the position when the clock last started or stopped */
	long long start;			/* clock time of that start */
	int playing, paused, thread;
	pthread_t tid;
	pthread_cond_t wake;
	jobject ref;				/* the PlayerControl, held while the clock runs */
	struct player *next;
} player;

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static player *players;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	vm = jvm;
	return JNI_VERSION_1_6;
}

static long long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Calls PlayerControl.NotifyFromNative, unless an earlier call has left an exception pending. */
static void notify(JNIEnv *env, jobject obj, int what, int arg1, int arg2)
{
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "NotifyFromNative", "(III)V"), what, arg1, arg2);
}

static void drop(JNIEnv *env, player *p)
{
	(*env)->DeleteWeakGlobalRef(env, p->self);
	pthread_cond_destroy(&p->wake);
	free(p->path);
	free(p);
}

/* The state of this PlayerControl (lock held), made on first use; states of collected ones are dropped. */
static player *get(JNIEnv *env, jobject obj)
{
	player **pp = &players, *p;
	pthread_condattr_t attr;

	while ((p = *pp)) {
		if ((*env)->IsSameObject(env, p->self, obj))
			return p;
		if ((*env)->IsSameObject(env, p->self, NULL)) {
			*pp = p->next;
			if (p->thread)	/* its clock has let the object go, so it has ended */
				pthread_join(p->tid, NULL);
			drop(env, p);
		} else {
			pp = &p->next;
		}
	}
	p = calloc(1, sizeof *p);
	p->self = (*env)->NewWeakGlobalRef(env, obj);
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&p->wake, &attr);
	p->next = players;
	players = p;
	return p;
}

static int position(player *p)
{
	long long pos = p->playing ? p->pos + now_ms() - p->start : p->pos;
	return pos < p->duration ? pos : p->duration;
}

/* Stops the clock (lock held; released while its thread ends). */
static void halt(player *p)
{
	pthread_t tid = p->tid;

	if (p->playing) {
		p->pos = position(p);
		p->playing = 0;
	}
	pthread_cond_signal(&p->wake);
	if (p->thread) {
		p->thread = 0;
		pthread_mutex_unlock(&lock);
		pthread_join(tid, NULL);
		pthread_mutex_lock(&lock);
	}
}

/* The clock: waits out the rest of the duration, then reports the end of playback. */
static void *run_clock(void *arg)
{
	player *p = arg;
	JNIEnv *env;
	jobject obj;
	struct timespec t;
	long long end;
	int done;

	(*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
	pthread_mutex_lock(&lock);
	obj = p->ref;
	end = p->start + p->duration - p->pos;
	t.tv_sec = end / 1000;
	t.tv_nsec = end % 1000 * 1000000;
	while (p->playing && pthread_cond_timedwait(&p->wake, &lock, &t) != ETIMEDOUT)
		;
	if ((done = p->playing)) {
		p->playing = 0;
		p->pos = p->duration;
	}
	pthread_mutex_unlock(&lock);
	if (done)
		notify(env, obj, MEDIA_PLAYBACK_COMPLETE, 0, 0);
	(*env)->DeleteGlobalRef(env, obj);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void start(JNIEnv *env, jobject obj, player *p)
{
	halt(p);
	if (p->pos >= p->duration)
		p->pos = 0;
	p->playing = 1;
	p->paused = 0;
	p->start = now_ms();
	p->ref = (*env)->NewGlobalRef(env, obj);
	p->thread = pthread_create(&p->tid, NULL, run_clock, p) == 0;
}

/* Size (16.16 in the video track's tkhd) and duration (mvhd) of an MP4 file; left as they are when absent. */
static void probe(FILE *f, int *width, int *height, int *ms)
{
	long long at;
	size_t len;
	unsigned char *b = mp4_moov(f, &at, &len), *m, *end;
	unsigned long long scale, duration;

	if (!b)
		return;
	if ((m = mp4_matrix(b, len)) && be32(m + 36) >> 16 && be32(m + 40) >> 16) {
		*width = be32(m + 36) >> 16;
		*height = be32(m + 40) >> 16;
	}
	if ((m = mp4_box(b, b + len, "moov", &end)) && (m = mp4_box(m, end, "mvhd", &end)) && end - m >= 32) {
		scale = be32(m + (m[0] == 1 ? 20 : 12));
		duration = m[0] == 1 ? be64(m + 24) : be32(m + 16);
		if (scale && duration)
			*ms = duration * 1000 / scale;
	}
	free(b);
}

static unsigned long crc32(unsigned long c, const unsigned char *p, size_t n)
{
	int k;

	while (n--)
		for (c ^= *p++, k = 0; k < 8; k++)
			c = c & 1 ? 0xEDB88320UL ^ (c >> 1) : c >> 1;
	return c;
}

static void chunk(FILE *f, const char *type, const unsigned char *data, size_t n)
{
	unsigned char b[8];

	put32(b, n);
	memcpy(b + 4, type, 4);
	fwrite(b, 1, 8, f);
	fwrite(data, 1, n, f);
	put32(b, crc32(crc32(0xFFFFFFFFUL, b + 4, 4), data, n) ^ 0xFFFFFFFFUL);
	fwrite(b, 1, 4, f);
}

/* A black width x height still: a 1-bit grey PNG whose zlib stream is made of stored (uncompressed) blocks. */
static int write_png(const char *path, int width, int height)
{
	size_t row = 1 + (width + 7) / 8, n = row * height, i, k;
	unsigned char head[13] = { 0 }, *z = malloc(2 + n + 5 * (n / 65535 + 1) + 4), *q = z;
	FILE *f;
	int ok;

	if (!z || !(f = fopen(path, "wb"))) {
		free(z);
		return 0;
	}
	put32(head, width);
	put32(head + 4, height);
	head[8] = 1;	/* bit depth 1, colour type 0 (grey) */
	*q++ = 0x78;
	*q++ = 0x01;
	for (i = 0; i < n; i += k) {
		k = n - i < 65535 ? n - i : 65535;
		*q++ = i + k == n;	/* BFINAL, BTYPE 00 */
		*q++ = k & 255;
		*q++ = k >> 8;
		*q++ = ~k & 255;
		*q++ = ~k >> 8 & 255;
		memset(q, 0, k);	/* filter byte 0 and black pixels */
		q += k;
	}
	put32(q, (n % 65521) << 16 | 1);	/* Adler-32 of n zero bytes */
	q += 4;
	fwrite("\x89PNG\r\n\x1a\n", 1, 8, f);
	chunk(f, "IHDR", head, 13);
	chunk(f, "IDAT", z, q - z);
	chunk(f, "IEND", (const unsigned char *)"", 0);
	ok = !ferror(f);
	ok = fclose(f) == 0 && ok;
	free(z);
	return ok;
}

J(jint, Open)(JNIEnv *env, jobject thiz, jobject appContext, jstring url, jstring headers, jboolean loop, jboolean render)
{
	const char *path = (*env)->GetStringUTFChars(env, headers, NULL);
	FILE *f = fopen(path, "rb");
	int width = DEFAULT_WIDTH, height = DEFAULT_HEIGHT, duration = DEFAULT_DURATION;
	player *p;

	if (!f) {
		(*env)->ReleaseStringUTFChars(env, headers, path);
		return -1;
	}
	probe(f, &width, &height, &duration);
	fclose(f);
	pthread_mutex_lock(&lock);
	p = get(env, thiz);
	halt(p);
	free(p->path);
	p->path = strdup(path);
	p->width = width;
	p->height = height;
	p->duration = duration;
	p->pos = 0;
	p->paused = 0;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, headers, path);
	notify(env, thiz, MEDIA_SET_VIDEO_SIZE, width, height);
	notify(env, thiz, MEDIA_PREPARED, 0, 0);
	return 0;
}

J(void, Play)(JNIEnv *env, jobject thiz)
{
	player *p;

	pthread_mutex_lock(&lock);
	p = get(env, thiz);
	if (p->path && !p->playing)
		start(env, thiz, p);
	pthread_mutex_unlock(&lock);
}

J(void, Pause)(JNIEnv *env, jobject thiz)
{
	player *p;

	pthread_mutex_lock(&lock);
	p = get(env, thiz);
	if (p->playing) {
		halt(p);
		p->paused = 1;
	}
	pthread_mutex_unlock(&lock);
}

J(void, Stop)(JNIEnv *env, jobject thiz)
{
	player *p;

	pthread_mutex_lock(&lock);
	p = get(env, thiz);
	halt(p);
	p->pos = 0;
	p->paused = 0;
	pthread_mutex_unlock(&lock);
}

J(void, Seek)(JNIEnv *env, jobject thiz, jint msec)
{
	player *p;
	int playing;

	pthread_mutex_lock(&lock);
	p = get(env, thiz);
	playing = p->playing;
	halt(p);
	p->pos = msec < 0 ? 0 : msec < p->duration ? msec : p->duration;
	if (playing)
		start(env, thiz, p);
	pthread_mutex_unlock(&lock);
	notify(env, thiz, MEDIA_SEEK_COMPLETE, 0, 0);
}

J(jboolean, IsPlaying)(JNIEnv *env, jobject thiz)
{
	int r;

	pthread_mutex_lock(&lock);
	r = get(env, thiz)->playing;
	pthread_mutex_unlock(&lock);
	return r;
}

J(jboolean, IsPausing)(JNIEnv *env, jobject thiz)
{
	int r;

	pthread_mutex_lock(&lock);
	r = get(env, thiz)->paused;
	pthread_mutex_unlock(&lock);
	return r;
}

J(jint, GetDuration)(JNIEnv *env, jobject thiz)
{
	int r;

	pthread_mutex_lock(&lock);
	r = get(env, thiz)->duration;
	pthread_mutex_unlock(&lock);
	return r;
}

J(jint, GetPosition)(JNIEnv *env, jobject thiz)
{
	int r;

	pthread_mutex_lock(&lock);
	r = position(get(env, thiz));
	pthread_mutex_unlock(&lock);
	return r;
}

J(jstring, GetFileInfo)(JNIEnv *env, jobject thiz)
{
	char s[4200];
	player *p;

	pthread_mutex_lock(&lock);
	p = get(env, thiz);
	snprintf(s, sizeof s, "%s %d ms", p->path ? p->path : "", p->duration);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, s);
}

J(jstring, GetVideoInfo)(JNIEnv *env, jobject thiz)
{
	char s[32];
	player *p;

	pthread_mutex_lock(&lock);
	p = get(env, thiz);
	snprintf(s, sizeof s, "%dx%d", p->width, p->height);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, s);
}

J(jstring, GetAudioInfo)(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, "");
}

J(void, Initialize)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	get(env, thiz);
	pthread_mutex_unlock(&lock);
}

J(void, Finalize)(JNIEnv *env, jobject thiz)
{
	player **pp, *p;

	pthread_mutex_lock(&lock);
	p = get(env, thiz);
	halt(p);
	for (pp = &players; *pp != p; pp = &(*pp)->next)
		;
	*pp = p->next;
	pthread_mutex_unlock(&lock);
	drop(env, p);
}

/* Writes the video's first frame as an image file; fails when the video cannot be read. */
J(jint, SaveThumbnail)(JNIEnv *env, jclass cls, jstring videoPath, jstring imagePath, jint width, jint height, jint timeUs)
{
	const char *video = (*env)->GetStringUTFChars(env, videoPath, NULL);
	const char *image = (*env)->GetStringUTFChars(env, imagePath, NULL);
	FILE *f = fopen(video, "rb");
	int w = DEFAULT_WIDTH, h = DEFAULT_HEIGHT, ms, r = -1;

	if (f) {
		probe(f, &w, &h, &ms);
		fclose(f);
		r = write_png(image, w, h) ? 0 : -1;
	}
	(*env)->ReleaseStringUTFChars(env, videoPath, video);
	(*env)->ReleaseStringUTFChars(env, imagePath, image);
	return r;
}

J(jboolean, SaveImage)(JNIEnv *env, jobject thiz, jstring fileName, jint width, jint height)
{
	const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
	int r = write_png(name, width, height);

	(*env)->ReleaseStringUTFChars(env, fileName, name);
	return r;
}

/* This engine plays only; it has no recorder. */
J(jint, Record)(JNIEnv *env, jobject thiz, jstring filename, jint frameRate)
{
	return -1;
}

/* Nothing is drawn or heard, so the display and sound settings have nothing to change. */
J(jboolean, SetMute)(JNIEnv *env, jobject thiz, jboolean mute) { return JNI_TRUE; }
J(void, SetVideoRender)(JNIEnv *env, jobject thiz, jboolean render) {}
J(void, SetDispRatio)(JNIEnv *env, jobject thiz, jint dispRatio) {}
J(void, SetDispDemension)(JNIEnv *env, jobject thiz, jint width, jint height) {}
J(void, SetOptimize)(JNIEnv *env, jobject thiz, jint optimize) {}
J(void, InitSurface)(JNIEnv *env, jobject thiz) {}
J(void, ResetSurface)(JNIEnv *env, jobject thiz) {}
J(void, ReleaseSurface)(JNIEnv *env, jobject thiz) {}
J(void, RequestRender)(JNIEnv *env, jobject thiz) {}
J(void, SetDispRotate)(JNIEnv *env, jobject thiz, jint rotate) {}
J(void, SetVerticalReverse)(JNIEnv *env, jobject thiz, jboolean verticalReverse) {}
J(void, SetHorizontalReverse)(JNIEnv *env, jobject thiz, jboolean horizontalReverse) {}

J(jboolean, SupportNeon)(JNIEnv *env, jobject thiz)
{
#if defined(__ARM_NEON) || defined(__ARM_NEON__)
	return JNI_TRUE;
#else
	return JNI_FALSE;
#endif
}
