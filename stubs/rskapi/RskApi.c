/*
 * Stand-in for the terminal's native libRskApi.so (a device driver that can't be had here).
 * Only the natives that the project calls. The device is the folder named by RSKAPI_DEVICE:
 *  - the ID-card reader: a card lies in it when the file "text" is there (its UCS-2LE text
 *    block); "photo", "finger" (absent: length 0), "address" and "sam" (16 bytes) sit beside
 *    it. A missing file gives a nonzero result.
 *  - the built-in printer: each print call appends one line "Name HEX..." to the file "printer".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_jallelin_api_RskApi_##name

static int device_path(char *path, size_t size, const char *file)
{
	const char *dir = getenv("RSKAPI_DEVICE");
	if (dir == NULL)
		return -1;
	snprintf(path, size, "%s/%s", dir, file);
	return 0;
}

static int device_has(const char *file)
{
	char path[4096];
	return device_path(path, sizeof path, file) == 0 && access(path, F_OK) == 0;
}

/* Reads a whole device file into buf (at most size bytes); -1 when it is missing or too long. */
static long read_file(const char *file, unsigned char *buf, long size)
{
	char path[4096];
	FILE *f;
	long n;
	if (device_path(path, sizeof path, file) != 0 || (f = fopen(path, "rb")) == NULL)
		return -1;
	n = (long) fread(buf, 1, size, f);
	if (fgetc(f) != EOF)
		n = -1;
	fclose(f);
	return n;
}

/* Appends "name HEX" (or "name" alone for no data) to the printer file. */
static jint print_line(const char *name, const unsigned char *data, long len)
{
	char path[4096];
	FILE *f;
	long i;
	if (device_path(path, sizeof path, "printer") != 0 || (f = fopen(path, "a")) == NULL)
		return 1;
	fputs(name, f);
	if (len > 0)
		fputc(' ', f);
	for (i = 0; i < len; i++)
		fprintf(f, "%02X", data[i]);
	fputc('\n', f);
	fclose(f);
	return 0;
}

static jint print_bytes(JNIEnv *env, const char *name, jbyteArray data, jint len)
{
	jint ret;
	jbyte *bytes;
	if (len < 0 || len > (*env)->GetArrayLength(env, data))
		return 1;
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	ret = print_line(name, (unsigned char *) bytes, len);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return ret;
}

/*
 * Packs a header of 2-byte big-endian lengths, then the blocks, into out. files[i] NULL for an
 * optional block that is absent (finger). Returns the total length, or -1.
 */
static long pack(const char **files, const int *optional, int count, unsigned char *out, long size)
{
	long pos = 2L * count, n;
	int i;
	for (i = 0; i < count; i++) {
		n = 0;
		if (!(optional[i] && !device_has(files[i]))) {
			if (pos > size || (n = read_file(files[i], out + pos, size - pos)) < 0 || n > 0xffff)
				return -1;
		}
		out[2 * i] = (unsigned char) (n >> 8);
		out[2 * i + 1] = (unsigned char) n;
		pos += n;
	}
	return pos;
}

static jint read_card(JNIEnv *env, jbyteArray info, jintArray length, int count)
{
	static const char *files[] = { "text", "photo", "finger" };
	static const int optional[] = { 0, 0, 1 };
	jsize size = (*env)->GetArrayLength(env, info);
	unsigned char *buf = malloc(size);
	long total = pack(files, optional, count, buf, size);
	jint len = (jint) total;
	if (total >= 0) {
		(*env)->SetByteArrayRegion(env, info, 0, (jsize) total, (jbyte *) buf);
		(*env)->SetIntArrayRegion(env, length, 0, 1, &len);
	}
	free(buf);
	return total >= 0 ? 0 : 1;
}

jint FN(ICardOpenPort)(JNIEnv *env, jclass cls) { return device_has(".") ? 0 : 1; }
jint FN(ICardSetSerial)(JNIEnv *env, jclass cls, jstring name) { return device_has(".") ? 0 : 1; }
jint FN(ICardOpenPower)(JNIEnv *env, jclass cls) { return device_has(".") ? 0 : 1; }
jint FN(ICardClosePower)(JNIEnv *env, jclass cls) { return device_has(".") ? 0 : 1; }
jint FN(ICardResetSAM)(JNIEnv *env, jclass cls) { return device_has("sam") ? 0 : 1; }
jint FN(ICardFind)(JNIEnv *env, jclass cls) { return device_has("text") ? 0 : 1; }
jint FN(ICardSelect)(JNIEnv *env, jclass cls) { return device_has("text") ? 0 : 1; }

jint FN(ICardReadSAM)(JNIEnv *env, jclass cls, jbyteArray info, jintArray length)
{
	unsigned char sam[16];
	jint len = 16;
	if (read_file("sam", sam, sizeof sam) != 16 || (*env)->GetArrayLength(env, info) < 16)
		return 1;
	(*env)->SetByteArrayRegion(env, info, 0, 16, (jbyte *) sam);
	(*env)->SetIntArrayRegion(env, length, 0, 1, &len);
	return 0;
}

jint FN(ICardRead)(JNIEnv *env, jclass cls, jbyteArray info, jintArray length)
{
	return read_card(env, info, length, 2);
}

jint FN(ICardReadAll)(JNIEnv *env, jclass cls, jbyteArray info, jintArray length)
{
	return read_card(env, info, length, 3);
}

/* 6 header bytes (the address length first, big-endian), then the address. */
jint FN(ICardReadAddress)(JNIEnv *env, jclass cls, jbyteArray info, jintArray length)
{
	jsize size = (*env)->GetArrayLength(env, info);
	unsigned char *buf = calloc(size > 6 ? size : 6, 1);
	long n = size > 6 ? read_file("address", buf + 6, size - 6) : -1;
	jint len = (jint) n;
	if (n >= 0) {
		buf[0] = (unsigned char) (n >> 8);
		buf[1] = (unsigned char) n;
		(*env)->SetByteArrayRegion(env, info, 0, (jsize) (6 + n), (jbyte *) buf);
		(*env)->SetIntArrayRegion(env, length, 0, 1, &len);
	}
	free(buf);
	return n >= 0 ? 0 : 1;
}

jint FN(PrintOpen)(JNIEnv *env, jclass cls) { return print_line("PrintOpen", NULL, 0); }
jint FN(PrintInit)(JNIEnv *env, jclass cls) { return print_line("PrintInit", NULL, 0); }
jint FN(PrintClose)(JNIEnv *env, jclass cls) { return print_line("PrintClose", NULL, 0); }

jint FN(PrintChars)(JNIEnv *env, jclass cls, jbyteArray data, jint len)
{
	return print_bytes(env, "PrintChars", data, len);
}

jint FN(PrintQR)(JNIEnv *env, jclass cls, jbyteArray data, jint len)
{
	return print_bytes(env, "PrintQR", data, len);
}

jint FN(PrintSetBitmap)(JNIEnv *env, jclass cls, jbyteArray data, jint len)
{
	return print_bytes(env, "PrintSetBitmap", data, len);
}

jint FN(PrintSetBitmapWH)(JNIEnv *env, jclass cls, jint width, jint height)
{
	char line[64];
	snprintf(line, sizeof line, "PrintSetBitmapWH %d %d", (int) width, (int) height);
	return print_line(line, NULL, 0);
}
