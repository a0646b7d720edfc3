/*
 * Stand-in for the native license library behind
 * com.syvonix.finochat.sdkcore.services.FinoLicenseServiceImpl (loaded as "fino_license").
 *
 * - Key and licence decoding (decode, decodeBySMx, getSDKKeyInfo, getSDKKeyInfoBySMx) always
 *   refuse: they return null, so no key is ever accepted.
 * - encode/decode SM and AES content: SM4-CBC and AES-256-CBC with this stand-in's own fixed keys,
 *   a random IV in front of the cipher text, all as base64. Bad input decodes to null.
 * - messageDigest: SM3 of the UTF-8 text, as lower-case hex.
 */
// LIBS: -lcrypto
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define JNI_FN(name) Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_##name

static const unsigned char SM4_KEY[16] = "stand-in sm4 key";
static const unsigned char AES_KEY[32] = "stand-in aes-256 key for stores";

/* Java's modified UTF-8 (what NewStringUTF takes): 1 to 3 byte forms, no raw NUL. */
static int valid_mutf8(const unsigned char *s, int len) {
    for (int i = 0; i < len;) {
        unsigned char c = s[i];
        int n = c == 0 ? -1 : c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : -1;
        if (n < 0 || i + n >= len) return 0;
        for (int k = 1; k <= n; k++) {
            if ((s[i + k] & 0xC0) != 0x80) return 0;
        }
        i += n + 1;
    }
    return 1;
}

static jstring encrypt(JNIEnv *env, jstring input, const EVP_CIPHER *cipher, const unsigned char *key) {
    if (input == NULL) return NULL;
    const char *plain = (*env)->GetStringUTFChars(env, input, NULL);
    if (plain == NULL) return NULL;
    int plain_len = (int) strlen(plain);
    int iv_len = EVP_CIPHER_get_iv_length(cipher);
    unsigned char *raw = malloc(iv_len + plain_len + EVP_MAX_BLOCK_LENGTH);
    char *text = malloc(4 * ((iv_len + plain_len + EVP_MAX_BLOCK_LENGTH) / 3 + 1) + 1);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    jstring result = NULL;
    int len = 0, tail = 0;
    if (raw && text && ctx && RAND_bytes(raw, iv_len) == 1
        && EVP_EncryptInit_ex(ctx, cipher, NULL, key, raw) == 1
        && EVP_EncryptUpdate(ctx, raw + iv_len, &len, (const unsigned char *) plain, plain_len) == 1
        && EVP_EncryptFinal_ex(ctx, raw + iv_len + len, &tail) == 1) {
        EVP_EncodeBlock((unsigned char *) text, raw, iv_len + len + tail);
        result = (*env)->NewStringUTF(env, text);
    }
    EVP_CIPHER_CTX_free(ctx);
    free(text);
    free(raw);
    (*env)->ReleaseStringUTFChars(env, input, plain);
    return result;
}

static jstring decrypt(JNIEnv *env, jstring input, const EVP_CIPHER *cipher, const unsigned char *key) {
    if (input == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, input, NULL);
    if (text == NULL) return NULL;
    int text_len = (int) strlen(text);
    int iv_len = EVP_CIPHER_get_iv_length(cipher);
    unsigned char *raw = malloc(text_len / 4 * 3 + 3);
    unsigned char *plain = malloc(text_len / 4 * 3 + EVP_MAX_BLOCK_LENGTH);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    jstring result = NULL;
    int raw_len = -1, len = 0, tail = 0;
    if (raw && plain && ctx && text_len % 4 == 0) {
        raw_len = EVP_DecodeBlock(raw, (const unsigned char *) text, text_len);
        /* EVP_DecodeBlock counts the '=' padding as zero bytes */
        for (int i = text_len - 1; raw_len > 0 && i >= text_len - 2 && text[i] == '='; i--) raw_len--;
    }
    if (raw_len > iv_len
        && EVP_DecryptInit_ex(ctx, cipher, NULL, key, raw) == 1
        && EVP_DecryptUpdate(ctx, plain, &len, raw + iv_len, raw_len - iv_len) == 1
        && EVP_DecryptFinal_ex(ctx, plain + len, &tail) == 1
        && valid_mutf8(plain, len + tail)) {
        plain[len + tail] = '\0';
        result = (*env)->NewStringUTF(env, (const char *) plain);
    }
    EVP_CIPHER_CTX_free(ctx);
    free(plain);
    free(raw);
    (*env)->ReleaseStringUTFChars(env, input, text);
    return result;
}

JNIEXPORT jstring JNICALL JNI_FN(encodeSMContent)(JNIEnv *env, jobject self, jstring input) {
    return encrypt(env, input, EVP_sm4_cbc(), SM4_KEY);
}

JNIEXPORT jstring JNICALL JNI_FN(decodeSMContent)(JNIEnv *env, jobject self, jstring input) {
    return decrypt(env, input, EVP_sm4_cbc(), SM4_KEY);
}

JNIEXPORT jstring JNICALL JNI_FN(encodeAESContent)(JNIEnv *env, jobject self, jstring input) {
    return encrypt(env, input, EVP_aes_256_cbc(), AES_KEY);
}

JNIEXPORT jstring JNICALL JNI_FN(decodeAESContent)(JNIEnv *env, jobject self, jstring input) {
    return decrypt(env, input, EVP_aes_256_cbc(), AES_KEY);
}

JNIEXPORT jstring JNICALL JNI_FN(messageDigest)(JNIEnv *env, jobject self, jstring input) {
    if (input == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, input, NULL);
    if (text == NULL) return NULL;
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int md_len = 0;
    jstring result = NULL;
    if (EVP_Digest(text, strlen(text), md, &md_len, EVP_sm3(), NULL) == 1) {
        char hex[2 * EVP_MAX_MD_SIZE + 1];
        for (unsigned int i = 0; i < md_len; i++) {
            hex[2 * i] = "0123456789abcdef"[md[i] >> 4];
            hex[2 * i + 1] = "0123456789abcdef"[md[i] & 15];
        }
        hex[2 * md_len] = '\0';
        result = (*env)->NewStringUTF(env, hex);
    }
    (*env)->ReleaseStringUTFChars(env, input, text);
    return result;
}

/* Key and licence decoding: the stand-in accepts no key. */
JNIEXPORT jstring JNICALL JNI_FN(decode)(JNIEnv *env, jobject self, jstring input) {
    return NULL;
}

JNIEXPORT jstring JNICALL JNI_FN(decodeBySMx)(JNIEnv *env, jobject self, jstring input) {
    return NULL;
}

JNIEXPORT jstring JNICALL JNI_FN(getSDKKeyInfo)(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT jstring JNICALL JNI_FN(getSDKKeyInfoBySMx)(JNIEnv *env, jobject self) {
    return NULL;
}
