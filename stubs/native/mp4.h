/* MP4 box reading and writing helpers shared by the stand-ins skp_jni.c and thin_utils.c (it replaces nothing itself). */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned long be32(const unsigned char *p)
{
	return (unsigned long)p[0] << 24 | (unsigned long)p[1] << 16 | p[2] << 8 | p[3];
}

static void put32(unsigned char *p, unsigned long v)
{
	p[0] = v >> 24;
	p[1] = v >> 16;
	p[2] = v >> 8;
	p[3] = v;
}

static unsigned long long be64(const unsigned char *p)
{
	return (unsigned long long)be32(p) << 32 | be32(p + 4);
}

/* Payload of the first box of this type in [p, end), with its end in *bend; NULL when there is none. */
static unsigned char *mp4_box(unsigned char *p, unsigned char *end, const char *type, unsigned char **bend)
{
	while (end - p >= 8) {
		unsigned long long n = be32(p), head = 8;
		if (n == 1 && end - p >= 16) {
			n = be64(p + 8);
			head = 16;
		} else if (n == 0) {
			n = end - p;
		}
		if (n < head || n > (unsigned long long)(end - p))
			return NULL;
		if (!memcmp(p + 4, type, 4)) {
			*bend = p + n;
			return p + head;
		}
		p += n;
	}
	return NULL;
}

/* The whole top-level moov box of the file (malloc'd), at file offset *at, *len bytes; NULL when there is none. */
static unsigned char *mp4_moov(FILE *f, long long *at, size_t *len)
{
	unsigned char h[16], *b;
	long long pos = 0;
	unsigned long long n;

	while (fseeko(f, pos, SEEK_SET) == 0 && fread(h, 1, 8, f) == 8) {
		n = be32(h);
		if (n == 1 && fread(h + 8, 1, 8, f) == 8)
			n = be64(h + 8);
		if (n < 8)
			return NULL;
		if (!memcmp(h + 4, "moov", 4)) {
			if ((b = malloc(n)) && fseeko(f, pos, SEEK_SET) == 0 && fread(b, 1, n, f) == n) {
				*at = pos;
				*len = n;
				return b;
			}
			free(b);
			return NULL;
		}
		pos += n;
	}
	return NULL;
}

/* In the tkhd box of the first video track: the transformation matrix (9 x 4 bytes), followed by the
 * width and height (16.16); NULL when the moov box has no such track. */
static unsigned char *mp4_matrix(unsigned char *moov, size_t len)
{
	unsigned char *p, *end, *trak, *tend, *tkhd, *tkend, *q, *qend, *m;

	if (!(p = mp4_box(moov, moov + len, "moov", &end)))
		return NULL;
	while ((trak = mp4_box(p, end, "trak", &tend))) {
		if ((tkhd = mp4_box(trak, tend, "tkhd", &tkend)) && (q = mp4_box(trak, tend, "mdia", &qend))
				&& (q = mp4_box(q, qend, "hdlr", &qend)) && qend - q >= 12 && !memcmp(q + 8, "vide", 4)) {
			m = tkhd + (tkhd[0] == 1 ? 52 : 40);
			return tkend - m >= 44 ? m : NULL;
		}
		p = tend;
	}
	return NULL;
}
