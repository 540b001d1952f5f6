/* Stand-in for libthin_utils.so behind com.cysanix.vell.ThinUtils: SetOrientationHint writes the rotation into the
 * transformation matrix of the video track's tkhd box of an MP4 file, in place, so that players turn the video. */
#include <jni.h>
#include "mp4.h"

JNIEXPORT jboolean JNICALL Java_com_cysanix_vell_ThinUtils_SetOrientationHint(JNIEnv *env, jobject thiz, jstring jpath, jint rotation)
{
	/* a, b, c, d of the matrix {a b 0, c d 0, 0 0 1} (16.16) for 0, 90, 180 and 270 degrees */
	static const unsigned long abcd[4][4] = {
		{ 0x10000, 0, 0, 0x10000 }, { 0, 0x10000, 0xFFFF0000, 0 },
		{ 0xFFFF0000, 0, 0, 0xFFFF0000 }, { 0, 0xFFFF0000, 0x10000, 0 } };
	const char *path;
	FILE *f;
	unsigned char *b = NULL, *m;
	long long at;
	size_t len;
	int ok = 0, r = (rotation % 360 + 360) % 360 / 90;

	if (rotation % 90)
		return JNI_FALSE;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if ((f = fopen(path, "r+b"))) {
		if ((b = mp4_moov(f, &at, &len)) && (m = mp4_matrix(b, len))) {
			memset(m, 0, 36);
			put32(m, abcd[r][0]);
			put32(m + 4, abcd[r][1]);
			put32(m + 12, abcd[r][2]);
			put32(m + 16, abcd[r][3]);
			put32(m + 32, 0x40000000);
			ok = fseeko(f, at + (m - b), SEEK_SET) == 0 && fwrite(m, 1, 36, f) == 36;
		}
		ok = fclose(f) == 0 && ok;
		free(b);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return ok;
}
