/*
 * native-lib: the MPID session library behind MpidService.
 *
 * A session starts from the device's factory token: its ECDSA P-256 / SHA-256 signature over every
 * byte before it is checked with the manufacturing public key, then the app makes a key pair and
 * derives the session key from the ECDH secret with the device's key and both salts. Frames both
 * ways are an 8-byte header [0x01, counter (4 LE), body length (2 LE), CRC-8 of the 7 bytes before]
 * and an AES-128-GCM body (ciphertext, then its 16-byte tag) whose IV is the sender's salt, the
 * counter (4 LE) and four zero bytes.
 *
 * Results go back to Java through one MpidJniHandler the library creates.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/bn.h>
#include <openssl/ec.h>
#include <openssl/ecdh.h>
#include <openssl/ecdsa.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/sha.h>

/* MpidService.MpidStatus ordinals */
enum {
    MPID_OKAY = 0,
    MPID_E_CONTEXT_NOT_INITIALIZED = 2,
    MPID_E_NULL_BUFFER = 3,
    MPID_E_HEADER_CRC_INVALID = 9,
    MPID_E_BODY_ENCRYPTION_INVALID = 11,
    MPID_E_COMPAT_LENGTH = 12,
    MPID_E_BODY_LENGTH_EXCEEDED = 13,
    MPID_E_UNKNOWN = 16,
    MPID_E_VERIFICATION_FAILED = 17
};

#define COMPRESSED_KEY_LEN 33
#define RAW_KEY_LEN 64
#define SIGNATURE_LEN 64
#define SALT_LEN 4
#define TOKEN_KEY_OFFSET 25
#define BASIC_TOKEN_LEN 68
#define HEADER_LEN 8
#define TAG_LEN 16
#define SESSION_KEY_LEN 16
#define MAX_BODY_LEN 0xFFFF

static struct {
    int ready;
    uint8_t app_public[COMPRESSED_KEY_LEN];
    uint8_t device_public[COMPRESSED_KEY_LEN];
    uint8_t app_salt[SALT_LEN];
    uint8_t device_salt[SALT_LEN];
    uint8_t key[SESSION_KEY_LEN];
    uint32_t app_counter;
} session;

static jobject handler;
static jmethodID transmit_method, decrypted_method, status_method;

static jobject get_handler(JNIEnv *env) {
    if (handler == NULL) {
        jclass cls = (*env)->FindClass(env, "com/zalmefen/wellevex/mpidlibrary/mpid/MpidJniHandler");
        if (cls == NULL) return NULL;
        jobject instance = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        transmit_method = (*env)->GetMethodID(env, cls, "transmitEncryptedData", "([B)V");
        decrypted_method = (*env)->GetMethodID(env, cls, "handleDecryptedData", "([B)V");
        status_method = (*env)->GetMethodID(env, cls, "updateStatus", "(Ljava/lang/String;)V");
        handler = (*env)->NewGlobalRef(env, instance);
    }
    return handler;
}

static void update_status(JNIEnv *env, const char *message) {
    jobject h = get_handler(env);
    if (h == NULL) return;
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallVoidMethod(env, h, status_method, text);
    (*env)->DeleteLocalRef(env, text);
}

static jbyteArray to_java(JNIEnv *env, const uint8_t *bytes, int length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    return array;
}

static void hand_bytes(JNIEnv *env, jmethodID method, const uint8_t *bytes, int length) {
    jobject h = get_handler(env);
    if (h == NULL) return;
    jbyteArray array = to_java(env, bytes, length);
    (*env)->CallVoidMethod(env, h, method, array);
    (*env)->DeleteLocalRef(env, array);
}

/* A copy of the Java array's bytes (free it), or NULL for a null array. */
static uint8_t *from_java(JNIEnv *env, jbyteArray array, int *length) {
    if (array == NULL) return NULL;
    *length = (*env)->GetArrayLength(env, array);
    uint8_t *bytes = malloc(*length > 0 ? *length : 1);
    (*env)->GetByteArrayRegion(env, array, 0, *length, (jbyte *) bytes);
    return bytes;
}

/* CRC-8, polynomial 0x07, initial value 0x00. */
static uint8_t crc8(const uint8_t *data, int length) {
    uint8_t crc = 0;
    for (int i = 0; i < length; i++) {
        crc ^= data[i];
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x80) ? (uint8_t) ((crc << 1) ^ 0x07) : (uint8_t) (crc << 1);
        }
    }
    return crc;
}

static void put_le32(uint8_t *out, uint32_t value) {
    for (int i = 0; i < 4; i++) out[i] = (uint8_t) (value >> (8 * i));
}

static uint32_t get_le32(const uint8_t *in) {
    return (uint32_t) in[0] | (uint32_t) in[1] << 8 | (uint32_t) in[2] << 16 | (uint32_t) in[3] << 24;
}

/* A P-256 key from a point: 64 bytes X||Y, or 33 compressed bytes. */
static EC_KEY *key_from_point(const uint8_t *bytes, int length) {
    uint8_t uncompressed[1 + RAW_KEY_LEN];
    if (length == RAW_KEY_LEN) {
        uncompressed[0] = 0x04;
        memcpy(uncompressed + 1, bytes, RAW_KEY_LEN);
        bytes = uncompressed;
        length = sizeof(uncompressed);
    }
    EC_KEY *key = EC_KEY_new_by_curve_name(NID_X9_62_prime256v1);
    EC_POINT *point = EC_POINT_new(EC_KEY_get0_group(key));
    if (EC_POINT_oct2point(EC_KEY_get0_group(key), point, bytes, length, NULL) != 1
            || EC_KEY_set_public_key(key, point) != 1) {
        EC_KEY_free(key);
        key = NULL;
    }
    EC_POINT_free(point);
    return key;
}

/* ECDSA P-256 over SHA-256(data); the signature is 64 bytes r||s. */
static int verify(const uint8_t *data, int data_length, const uint8_t *public_key, int key_length,
                  const uint8_t *signature) {
    EC_KEY *key = key_from_point(public_key, key_length);
    if (key == NULL) return 0;
    uint8_t digest[SHA256_DIGEST_LENGTH];
    SHA256(data, data_length, digest);
    ECDSA_SIG *sig = ECDSA_SIG_new();
    ECDSA_SIG_set0(sig, BN_bin2bn(signature, 32, NULL), BN_bin2bn(signature + 32, 32, NULL));
    int valid = ECDSA_do_verify(digest, sizeof(digest), sig, key) == 1;
    ECDSA_SIG_free(sig);
    EC_KEY_free(key);
    return valid;
}

/* AES-128-GCM with a 12-byte IV and no AAD; returns 1 on success (and, decrypting, a good tag). */
static int gcm(int encrypt, const uint8_t *iv, const uint8_t *in, int length, uint8_t *out, uint8_t *tag) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int written = 0, ok = EVP_CipherInit_ex(ctx, EVP_aes_128_gcm(), NULL, session.key, iv, encrypt) == 1;
    if (ok && !encrypt) ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag) == 1;
    if (ok && length > 0) ok = EVP_CipherUpdate(ctx, out, &written, in, length) == 1;
    if (ok) ok = EVP_CipherFinal_ex(ctx, out + written, &written) == 1;
    if (ok && encrypt) ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

static void make_iv(uint8_t *iv, const uint8_t *salt, uint32_t counter) {
    memcpy(iv, salt, SALT_LEN);
    put_le32(iv + SALT_LEN, counter);
    memset(iv + 8, 0, 4);
}

#define MPID_SERVICE(name) Java_com_zalmefen_wellevex_mpidlibrary_mpid_MpidService_##name

JNIEXPORT jstring JNICALL MPID_SERVICE(stringFromJNI)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "MPID native library (P-256, AES-128-GCM)");
}

JNIEXPORT jint JNICALL MPID_SERVICE(mpidEncryptInternal)(JNIEnv *env, jobject thiz, jbyteArray token_array,
                                                         jbyteArray mfg_key_array, jbyteArray salt_array) {
    int token_length = 0, key_length = 0, salt_length = 0;
    uint8_t *token = from_java(env, token_array, &token_length);
    uint8_t *mfg_key = from_java(env, mfg_key_array, &key_length);
    uint8_t *salt = from_java(env, salt_array, &salt_length);
    int status = MPID_E_NULL_BUFFER;
    EC_KEY *device_key = NULL, *app_key = NULL;

    if (token == NULL || mfg_key == NULL || salt == NULL) goto done;
    status = MPID_E_VERIFICATION_FAILED;
    session.ready = 0;
    if (token_length < BASIC_TOKEN_LEN + SIGNATURE_LEN + SALT_LEN || salt_length != SALT_LEN) goto done;
    const int signed_length = token_length - SIGNATURE_LEN - SALT_LEN;
    if (!verify(token, signed_length, mfg_key, key_length, token + signed_length)) {
        update_status(env, "Error: factory token signature verification failed");
        goto done;
    }
    device_key = key_from_point(token + TOKEN_KEY_OFFSET, COMPRESSED_KEY_LEN);
    if (device_key == NULL) {
        update_status(env, "Error: device public key is not on the curve");
        goto done;
    }
    status = MPID_E_UNKNOWN;
    app_key = EC_KEY_new_by_curve_name(NID_X9_62_prime256v1);
    uint8_t shared[32];
    if (EC_KEY_generate_key(app_key) != 1
            || EC_POINT_point2oct(EC_KEY_get0_group(app_key), EC_KEY_get0_public_key(app_key),
                                  POINT_CONVERSION_COMPRESSED, session.app_public, COMPRESSED_KEY_LEN, NULL) != COMPRESSED_KEY_LEN
            || ECDH_compute_key(shared, sizeof(shared), EC_KEY_get0_public_key(device_key), app_key, NULL) != sizeof(shared)) {
        update_status(env, "Error: key agreement failed");
        goto done;
    }
    memcpy(session.device_public, token + TOKEN_KEY_OFFSET, COMPRESSED_KEY_LEN);
    memcpy(session.device_salt, token + token_length - SALT_LEN, SALT_LEN);
    memcpy(session.app_salt, salt, SALT_LEN);

    uint8_t digest[SHA256_DIGEST_LENGTH];
    SHA256_CTX sha;
    SHA256_Init(&sha);
    SHA256_Update(&sha, shared, sizeof(shared));
    SHA256_Update(&sha, session.device_salt, SALT_LEN);
    SHA256_Update(&sha, session.app_salt, SALT_LEN);
    SHA256_Final(digest, &sha);
    memcpy(session.key, digest, SESSION_KEY_LEN);
    session.app_counter = 0;
    session.ready = 1;
    status = MPID_OKAY;
    update_status(env, "MPID session established");

done:
    EC_KEY_free(device_key);
    EC_KEY_free(app_key);
    free(token);
    free(mfg_key);
    free(salt);
    return status;
}

JNIEXPORT jbyteArray JNICALL MPID_SERVICE(mpidGetPublicKeyAndSalt)(JNIEnv *env, jobject thiz) {
    if (!session.ready) return NULL;
    uint8_t out[COMPRESSED_KEY_LEN + SALT_LEN];
    memcpy(out, session.app_public, COMPRESSED_KEY_LEN);
    memcpy(out + COMPRESSED_KEY_LEN, session.app_salt, SALT_LEN);
    return to_java(env, out, sizeof(out));
}

JNIEXPORT jbyteArray JNICALL MPID_SERVICE(mpidGetPublicKeyCompressed)(JNIEnv *env, jobject thiz) {
    return session.ready ? to_java(env, session.app_public, COMPRESSED_KEY_LEN) : NULL;
}

JNIEXPORT jbyteArray JNICALL MPID_SERVICE(returnPeerPublicKey)(JNIEnv *env, jobject thiz) {
    return session.ready ? to_java(env, session.device_public, COMPRESSED_KEY_LEN) : NULL;
}

JNIEXPORT jint JNICALL MPID_SERVICE(mpidEncryptDataInternal)(JNIEnv *env, jobject thiz, jbyteArray plain_array) {
    if (!session.ready) return MPID_E_CONTEXT_NOT_INITIALIZED;
    int length = 0;
    uint8_t *plain = from_java(env, plain_array, &length);
    if (plain == NULL) return MPID_E_NULL_BUFFER;
    if (length + TAG_LEN > MAX_BODY_LEN) {
        free(plain);
        return MPID_E_BODY_LENGTH_EXCEEDED;
    }
    const int body_length = length + TAG_LEN;
    uint8_t *frame = malloc(HEADER_LEN + body_length);
    uint8_t iv[12];
    frame[0] = 0x01;
    put_le32(frame + 1, session.app_counter);
    frame[5] = (uint8_t) body_length;
    frame[6] = (uint8_t) (body_length >> 8);
    frame[7] = crc8(frame, 7);
    make_iv(iv, session.app_salt, session.app_counter);
    int status = MPID_E_UNKNOWN;
    if (gcm(1, iv, plain, length, frame + HEADER_LEN, frame + HEADER_LEN + length)) {
        session.app_counter++;
        hand_bytes(env, transmit_method, frame, HEADER_LEN + body_length);
        status = MPID_OKAY;
    }
    free(frame);
    free(plain);
    return status;
}

JNIEXPORT jint JNICALL MPID_SERVICE(mpidDecryptDataInternal)(JNIEnv *env, jobject thiz, jbyteArray frame_array) {
    if (!session.ready) return MPID_E_CONTEXT_NOT_INITIALIZED;
    int length = 0;
    uint8_t *frame = from_java(env, frame_array, &length);
    if (frame == NULL) return MPID_E_NULL_BUFFER;
    int status;
    if (length < HEADER_LEN + TAG_LEN || (frame[5] | frame[6] << 8) != length - HEADER_LEN) {
        status = MPID_E_COMPAT_LENGTH;
    } else if (crc8(frame, 7) != frame[7]) {
        status = MPID_E_HEADER_CRC_INVALID;
    } else {
        const int plain_length = length - HEADER_LEN - TAG_LEN;
        uint8_t *plain = malloc(plain_length > 0 ? plain_length : 1);
        uint8_t iv[12];
        make_iv(iv, session.device_salt, get_le32(frame + 1));
        if (gcm(0, iv, frame + HEADER_LEN, plain_length, plain, frame + length - TAG_LEN)) {
            hand_bytes(env, decrypted_method, plain, plain_length);
            status = MPID_OKAY;
        } else {
            update_status(env, "Error: frame body failed authentication");
            status = MPID_E_BODY_ENCRYPTION_INVALID;
        }
        free(plain);
    }
    free(frame);
    return status;
}

JNIEXPORT jboolean JNICALL MPID_SERVICE(verifySignatureInternal)(JNIEnv *env, jobject thiz, jbyteArray data_array,
                                                                  jbyteArray key_array, jbyteArray signature_array) {
    int data_length = 0, key_length = 0, signature_length = 0;
    uint8_t *data = from_java(env, data_array, &data_length);
    uint8_t *key = from_java(env, key_array, &key_length);
    uint8_t *signature = from_java(env, signature_array, &signature_length);
    int valid = data != NULL && key != NULL && signature != NULL && key_length == RAW_KEY_LEN
                && signature_length == SIGNATURE_LEN && verify(data, data_length, key, key_length, signature);
    free(data);
    free(key);
    free(signature);
    return valid ? JNI_TRUE : JNI_FALSE;
}
