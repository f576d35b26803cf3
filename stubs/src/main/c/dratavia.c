/* Stands in for the app's native library dratavia: NetSecret.stringFromJNI(String) signs a request
   with the lowercase hex (16 chars) of the FNV-1a 64-bit hash of the input's UTF-8 bytes. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

static uint64_t fnv_byte(uint64_t hash, unsigned int b) {
    return (hash ^ (b & 0xff)) * 0x100000001b3ULL;
}

JNIEXPORT jstring JNICALL
Java_com_dratavia_core_NetSecret_stringFromJNI(JNIEnv *env, jobject thiz, jstring input) {
    uint64_t hash = 0xcbf29ce484222325ULL;
    jsize len = (*env)->GetStringLength(env, input);
    const jchar *chars = (*env)->GetStringChars(env, input, NULL);
    for (jsize i = 0; i < len; i++) {
        uint32_t c = chars[i];
        /* UTF-16 to code point: a surrogate pair makes one, a lone surrogate becomes '?' as in
           Java's String.getBytes(UTF_8). */
        if (c >= 0xd800 && c <= 0xdbff && i + 1 < len && chars[i + 1] >= 0xdc00 && chars[i + 1] <= 0xdfff) {
            c = 0x10000 + ((c - 0xd800) << 10) + (chars[++i] - 0xdc00);
        } else if (c >= 0xd800 && c <= 0xdfff) {
            c = '?';
        }
        if (c < 0x80) {
            hash = fnv_byte(hash, c);
        } else if (c < 0x800) {
            hash = fnv_byte(hash, 0xc0 | (c >> 6));
            hash = fnv_byte(hash, 0x80 | (c & 0x3f));
        } else if (c < 0x10000) {
            hash = fnv_byte(hash, 0xe0 | (c >> 12));
            hash = fnv_byte(hash, 0x80 | ((c >> 6) & 0x3f));
            hash = fnv_byte(hash, 0x80 | (c & 0x3f));
        } else {
            hash = fnv_byte(hash, 0xf0 | (c >> 18));
            hash = fnv_byte(hash, 0x80 | ((c >> 12) & 0x3f));
            hash = fnv_byte(hash, 0x80 | ((c >> 6) & 0x3f));
            hash = fnv_byte(hash, 0x80 | (c & 0x3f));
        }
    }
    (*env)->ReleaseStringChars(env, input, chars);
    char hex[17];
    snprintf(hex, sizeof hex, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, hex);
}
