/*
 * Stand-in for libkeyboardGuard, the native side of KbGuardJNILib (the real library can't be had).
 * Per session handle it keeps the typed characters and the settings and answers from them:
 * - verify: 0 when the input passes, else 1 (shorter than the minimum length), 2 (does not match
 *   the regex), 3 (a word of the dictionary filter, a comma-separated list);
 * - complex level: 0 below the minimum length, else how many of digits, lower case, upper case
 *   and other characters the input holds;
 * - the encrypted result and the checksums are this stand-in's own computation, not encryption:
 *   the input bytes XORed with a stream seeded by an FNV-1a hash of the nonce and public key,
 *   and FNV-1a hashes of nonce, index and input, each as hex;
 * - error codes of the last refused call: 1001 past the maximum length, 1002 nothing to delete,
 *   1003 licence refused, 1004 not one character, 1005 empty key or protocol, 1006 no input;
 * - setNativeLicense always refuses.
 */
#include <jni.h>
#include <regex.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>

#define SESSIONS 64
#define MAX_CHARS 128
#define TEXT 512

typedef struct {
    int used, count, minLength, maxLength, algorithmMode;
    char chars[MAX_CHARS][8];
    char name[TEXT], nonce[TEXT], regex[TEXT], dict[TEXT], publicKey[TEXT], protocol[TEXT], error[16];
} Session;

static Session sessions[SESSIONS];

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_galtaria_secsuite_keyboardguard_KbGuardJNILib_##name

static Session *get(jint handle) {
    return handle >= 1 && handle <= SESSIONS && sessions[handle - 1].used ? &sessions[handle - 1] : NULL;
}

static void copy(JNIEnv *env, jstring from, char *to) {
    const char *s = from ? (*env)->GetStringUTFChars(env, from, NULL) : NULL;
    snprintf(to, TEXT, "%s", s ? s : "");
    if (s) (*env)->ReleaseStringUTFChars(env, from, s);
}

static int fail(Session *s, const char *code) {
    snprintf(s->error, sizeof s->error, "%s", code);
    return -1;
}

static void input(Session *s, char *out) {
    out[0] = 0;
    for (int i = 0; i < s->count; i++) strcat(out, s->chars[i]);
}

static uint64_t fnv(uint64_t h, const char *text) {
    for (; *text; text++) h = (h ^ (unsigned char) *text) * 1099511628211ULL;
    return h;
}

/* one UTF-8 character: its length in bytes, or 0 */
static int oneChar(const char *c) {
    int n = (unsigned char) c[0] < 0x80 ? 1 : (unsigned char) c[0] >= 0xF0 ? 4 : (unsigned char) c[0] >= 0xE0 ? 3 : 2;
    return c[0] && strlen(c) == (size_t) n ? n : 0;
}

FN(jint, initNativeSession)(JNIEnv *env, jobject self, jobject ctx, jstring templateName) {
    for (int i = 0; i < SESSIONS; i++) {
        if (!sessions[i].used) {
            memset(&sessions[i], 0, sizeof(Session));
            sessions[i].used = 1;
            strcpy(sessions[i].error, "0");
            copy(env, templateName, sessions[i].name);
            return i + 1;
        }
    }
    return -1;
}

FN(void, disposeNativeSession)(JNIEnv *env, jobject self, jint h) {
    Session *s = get(h);
    if (s) s->used = 0;
}

FN(jint, putNativeChar)(JNIEnv *env, jobject self, jint h, jstring ch) {
    Session *s = get(h);
    char c[TEXT];
    if (!s) return -1;
    copy(env, ch, c);
    if (!oneChar(c)) return fail(s, "1004");
    if (s->count >= MAX_CHARS || (s->maxLength > 0 && s->count >= s->maxLength)) return fail(s, "1001");
    strcpy(s->chars[s->count++], c);
    return s->count;
}

FN(jint, delNativeLastChar)(JNIEnv *env, jobject self, jint h) {
    Session *s = get(h);
    if (!s) return -1;
    if (s->count == 0) return fail(s, "1002");
    return --s->count;
}

FN(void, clearNativeAllChar)(JNIEnv *env, jobject self, jint h) {
    Session *s = get(h);
    if (s) s->count = 0;
}

FN(jint, getNativeLength)(JNIEnv *env, jobject self, jint h) {
    Session *s = get(h);
    return s ? s->count : -1;
}

FN(void, setNativeMinLength)(JNIEnv *env, jobject self, jint h, jint v) {
    Session *s = get(h);
    if (s) s->minLength = v;
}

FN(void, setNativeMaxLength)(JNIEnv *env, jobject self, jint h, jint v) {
    Session *s = get(h);
    if (s) s->maxLength = v;
}

FN(void, setNativeAlgorithmMode)(JNIEnv *env, jobject self, jint h, jint v) {
    Session *s = get(h);
    if (s) s->algorithmMode = v;
}

FN(void, setNativeRegex)(JNIEnv *env, jobject self, jint h, jstring v) {
    Session *s = get(h);
    if (s) copy(env, v, s->regex);
}

FN(void, setNativeDictFilter)(JNIEnv *env, jobject self, jint h, jstring v) {
    Session *s = get(h);
    if (s) copy(env, v, s->dict);
}

FN(void, setNativeNonce)(JNIEnv *env, jobject self, jint h, jstring v) {
    Session *s = get(h);
    if (s) copy(env, v, s->nonce);
}

static jboolean setText(JNIEnv *env, jint h, jstring v, char *(*field)(Session *)) {
    Session *s = get(h);
    char text[TEXT];
    if (!s) return JNI_FALSE;
    copy(env, v, text);
    if (!text[0]) return fail(s, "1005"), JNI_FALSE;
    strcpy(field(s), text);
    return JNI_TRUE;
}

static char *publicKey(Session *s) { return s->publicKey; }
static char *protocol(Session *s) { return s->protocol; }

FN(jboolean, setNativePublicKeyDER)(JNIEnv *env, jobject self, jint h, jstring v) {
    return setText(env, h, v, publicKey);
}

FN(jboolean, syncNativeKBProtocol)(JNIEnv *env, jobject self, jint h, jstring v) {
    return setText(env, h, v, protocol);
}

FN(jstring, getNativeKBProtocol)(JNIEnv *env, jobject self, jint h) {
    Session *s = get(h);
    return (*env)->NewStringUTF(env, s ? s->protocol : "");
}

FN(jboolean, setNativeLicense)(JNIEnv *env, jobject self, jint h, jstring license) {
    Session *s = get(h);
    if (s) fail(s, "1003");
    return JNI_FALSE;
}

FN(jint, getNativeVerify)(JNIEnv *env, jobject self, jint h) {
    Session *s = get(h);
    char text[MAX_CHARS * 8], pattern[TEXT + 4], dict[TEXT + 2], word[TEXT + 2];
    regex_t re;
    if (!s) return -1;
    input(s, text);
    if (s->count < s->minLength) return 1;
    if (s->regex[0]) {
        snprintf(pattern, sizeof pattern, "^(%s)$", s->regex);
        if (regcomp(&re, pattern, REG_EXTENDED | REG_NOSUB) != 0) return 2;
        int miss = regexec(&re, text, 0, NULL, 0);
        regfree(&re);
        if (miss) return 2;
    }
    snprintf(dict, sizeof dict, ",%s,", s->dict);
    snprintf(word, sizeof word, ",%s,", text);
    return s->dict[0] && strstr(dict, word) ? 3 : 0;
}

FN(jint, getNativeComplexLevel)(JNIEnv *env, jobject self, jint h) {
    Session *s = get(h);
    int digit = 0, lower = 0, upper = 0, other = 0;
    if (!s) return -1;
    if (s->count < s->minLength) return 0;
    for (int i = 0; i < s->count; i++) {
        char c = s->chars[i][0];
        if (c >= '0' && c <= '9') digit = 1;
        else if (c >= 'a' && c <= 'z') lower = 1;
        else if (c >= 'A' && c <= 'Z') upper = 1;
        else other = 1;
    }
    return digit + lower + upper + other;
}

FN(jstring, getNativeEncResult)(JNIEnv *env, jobject self, jint h) {
    Session *s = get(h);
    char text[MAX_CHARS * 8], out[MAX_CHARS * 16 + 8];
    if (!s) return NULL;
    if (s->count == 0) return fail(s, "1006"), (*env)->NewStringUTF(env, "");
    input(s, text);
    uint64_t state = fnv(fnv(14695981039346656037ULL, s->nonce), s->publicKey);
    int n = sprintf(out, "%d:", s->algorithmMode);
    for (size_t i = 0; text[i]; i++) {
        state = state * 6364136223846793005ULL + 1442695040888963407ULL;
        n += sprintf(out + n, "%02x", (unsigned char) text[i] ^ (unsigned) (state >> 56));
    }
    return (*env)->NewStringUTF(env, out);
}

FN(jstring, getNativeChecksum)(JNIEnv *env, jobject self, jint h, jint index) {
    Session *s = get(h);
    char text[MAX_CHARS * 8], number[16], out[32];
    if (!s) return NULL;
    input(s, text);
    snprintf(number, sizeof number, "%d", index);
    snprintf(out, sizeof out, "%016llx", (unsigned long long) fnv(fnv(fnv(14695981039346656037ULL, s->nonce), number), text));
    return (*env)->NewStringUTF(env, out);
}

FN(jstring, getNativeLastErrorCode)(JNIEnv *env, jobject self, jint h) {
    Session *s = get(h);
    return (*env)->NewStringUTF(env, s ? s->error : "1004");
}

FN(jlong, getNativeVersion)(JNIEnv *env, jobject self, jint h) {
    return 1;
}

FN(jstring, getNativeDeviceInfo)(JNIEnv *env, jobject self, jint h) {
    struct utsname u;
    char out[TEXT];
    uname(&u);
    snprintf(out, sizeof out, "%s %s %s %s", u.sysname, u.release, u.machine, u.nodename);
    return (*env)->NewStringUTF(env, out);
}
