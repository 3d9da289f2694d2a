/*
 * Stand-in for the device's native protocol library (talvivel_proto), written for tests and local
 * tries. It serves every external fun of com.talvivel.proto.TalvivelProto with real cryptography
 * (OpenSSL libcrypto 3.0), but it is not the shipped library and its wire format is its own.
 *
 * Construction. SHA-256 everywhere; "label" means the ASCII label followed by one NUL byte;
 * b64u = unpadded base64url; be64/be32 = big-endian integers; || = concatenation.
 *   Identity      secret = Ed25519 seed(32) || pub(32); generateSigningIdentity = secret || pub.
 *   bridgeId      b64u(SHA256("talvivel-bridge-v2" || pub))
 *   deviceMauHash b64u(SHA256("talvivel-device-mau-v1" || appId || 0x00 || devicePub))
 *   pairCodeHash  b64u(SHA256("talvivel-pair-code-v1" || code))
 *   signBridgeAuth b64u(Ed25519(secret, "talvivel-bridge-auth-v1" || bridgeId || 0x00 || be64 ts))
 *   Handshake (strings hashed as UTF-8):
 *     ClientHello  97 B = 0x01 || devicePub(32) || clientEphX25519(32) || clientNonce(32)
 *     ServerHello 161 B = 0x02 || bridgePub(32) || serverEphX25519(32) || serverNonce(32) || sigB(64)
 *     TH   = SHA256("talvivel-hs-v2" || ClientHello || ServerHello[0..97))
 *     sigB = Ed25519(bridge, "talvivel-hs-bridge" || TH)
 *     PRK  = HKDF-Extract(salt = TH, ikm = X25519(clientEph, serverEph))
 *     k_c2s, k_s2c, k_confirm, sas = HKDF-Expand(PRK, "talvivel-v2 c2s" | "... s2c" | "... confirm" | "... sas")
 *     ClientFinish 97 B = 0x03 || sigD(64) || mac(32)
 *     sigD = Ed25519(device, "talvivel-hs-device" || TH); mac = HMAC(k_confirm, "talvivel-hs-confirm" || TH || sigD)
 *     sessionTranscript = serverHandshakeFinalize result = TH;
 *     sessionSas = be32(sas[0..4)) mod 10^6 printed as "DDD-DDD".
 *   Transport  ChaCha20-Poly1305; the client seals with k_c2s, the server with k_s2c;
 *     nonce = 00 00 00 flags || be64 seq; AAD = "talvivel-frame-v2" || flags || be64 seq;
 *     sealed = ciphertext || 16-byte tag. Callers must not seal the same (flags, seq) twice.
 *   Game stream  PRK = HKDF-Extract(salt = clientNonce || hostNonce, ikm = root);
 *     k_auth, k_host, k_client = HKDF-Expand(PRK, "talvivel-game-v1 auth|host|client" || sessionId)
 *     hostProof = HMAC(k_auth, "host" || cn || hn)[0..21); clientProof = same with "client".
 *     authenticateGame returns be64 handle || clientProof.
 *     host -> client packet: tag(1..3) || be32 len || ChaCha20-Poly1305(k_host, 0^4 || be64 ctr,
 *       AAD = "NCST2" || tag || be64 ctr); client -> host control: be32 len || the same with
 *       k_client and tag 0. Each direction has its own counter, starting at 0.
 *   Handles are table ids (never pointers), so stale or unknown handles are detected safely.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/params.h>
#include <openssl/rand.h>

#define IAE "java/lang/IllegalArgumentException"
#define ISE "java/lang/IllegalStateException"
#define SEC "java/lang/SecurityException"
#define IOE "java/io/IOException"

/* Variadic (pointer, length) pairs for sha256v/hmacv, terminated by END. */
#define P(p, n) (const void *)(p), (size_t)(n)
#define L(s) P(s, sizeof(s)) /* string literal including its NUL */
#define END (const void *)0

#define HELLO_C 97
#define HELLO_S 161
#define FINISH 97
#define MAX_BODY (1 << 30)
#define MAX_CONTROL (16 << 20)

/* ── JNI helpers ─────────────────────────────────────────────────────── */

static void throw_(JNIEnv *env, const char *cls, const char *msg) {
    jclass c;
    if ((*env)->ExceptionCheck(env)) return;
    c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* Copies exactly n bytes of a into out, or throws cls when a is null or another length. */
static int fixed(JNIEnv *env, jbyteArray a, unsigned char *out, jsize n, const char *cls, const char *what) {
    char msg[96];
    if (!a || (*env)->GetArrayLength(env, a) != n) {
        snprintf(msg, sizeof msg, "%s must be %d bytes", what, (int)n);
        throw_(env, cls, msg);
        return 0;
    }
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)out);
    return 1;
}

/* A malloc'd copy of a (never NULL on success, even when empty); *n gets its length. */
static unsigned char *bytes(JNIEnv *env, jbyteArray a, size_t *n) {
    jsize len;
    unsigned char *p;
    if (!a) { throw_(env, IAE, "null array"); return NULL; }
    len = (*env)->GetArrayLength(env, a);
    if (!(p = malloc(len ? (size_t)len : 1))) { throw_(env, ISE, "out of memory"); return NULL; }
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)p);
    *n = (size_t)len;
    return p;
}

/* The string's real UTF-8 bytes (String.getBytes("UTF-8")), malloc'd. */
static unsigned char *utf8(JNIEnv *env, jstring s, size_t *n) {
    jmethodID m;
    jstring cs;
    jbyteArray a;
    if (!s) { throw_(env, IAE, "null string"); return NULL; }
    m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes", "(Ljava/lang/String;)[B");
    cs = m ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
    a = cs ? (jbyteArray)(*env)->CallObjectMethod(env, s, m, cs) : NULL;
    if (!a || (*env)->ExceptionCheck(env)) return NULL;
    return bytes(env, a, n);
}

static jbyteArray jbytes(JNIEnv *env, const unsigned char *p, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a; /* NULL leaves the OutOfMemoryError pending */
}

static void be64(unsigned char *p, uint64_t v) {
    for (int i = 7; i >= 0; i--, v >>= 8) p[i] = (unsigned char)v;
}

static void be32(unsigned char *p, uint32_t v) {
    for (int i = 3; i >= 0; i--, v >>= 8) p[i] = (unsigned char)v;
}

/* Unpadded base64url of p[0..n) as a Java String. */
static jstring b64u(JNIEnv *env, const unsigned char *p, size_t n) {
    char out[4 * ((128 + 2) / 3) + 1];
    int len;
    if (n > 128) return NULL;
    len = EVP_EncodeBlock((unsigned char *)out, p, (int)n);
    while (len > 0 && out[len - 1] == '=') len--;
    out[len] = 0;
    for (int i = 0; i < len; i++) out[i] = out[i] == '+' ? '-' : out[i] == '/' ? '_' : out[i];
    return (*env)->NewStringUTF(env, out);
}

/* ── crypto helpers (all return 1 on success) ────────────────────────── */

static int sha256v(unsigned char out[32], ...) {
    va_list ap;
    const void *p;
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    int ok = c && EVP_DigestInit_ex(c, EVP_sha256(), NULL) == 1;
    va_start(ap, out);
    while (ok && (p = va_arg(ap, const void *)) != NULL) ok = EVP_DigestUpdate(c, p, va_arg(ap, size_t)) == 1;
    va_end(ap);
    ok = ok && EVP_DigestFinal_ex(c, out, NULL) == 1;
    EVP_MD_CTX_free(c);
    return ok;
}

/* HMAC-SHA256 under key[0..klen) over the concatenated parts. HKDF-Extract is
 * hmacv(salt, ikm); HKDF-Expand to <= 32 bytes is hmacv(prk, info, 0x01). */
static int hmacv(const unsigned char *key, size_t klen, unsigned char out[32], ...) {
    va_list ap;
    const void *p;
    size_t outl = 0;
    char digest[] = "SHA256";
    OSSL_PARAM params[] = {OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, digest, 0),
                           OSSL_PARAM_construct_end()};
    EVP_MAC *mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
    EVP_MAC_CTX *c = mac ? EVP_MAC_CTX_new(mac) : NULL;
    int ok = c && EVP_MAC_init(c, key, klen, params) == 1;
    va_start(ap, out);
    while (ok && (p = va_arg(ap, const void *)) != NULL) ok = EVP_MAC_update(c, p, va_arg(ap, size_t)) == 1;
    va_end(ap);
    ok = ok && EVP_MAC_final(c, out, &outl, 32) == 1 && outl == 32;
    EVP_MAC_CTX_free(c);
    EVP_MAC_free(mac);
    return ok;
}

static int ed_pub(const unsigned char seed[32], unsigned char pub[32]) {
    size_t n = 32;
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, seed, 32);
    int ok = k && EVP_PKEY_get_raw_public_key(k, pub, &n) == 1 && n == 32;
    EVP_PKEY_free(k);
    return ok;
}

static int ed_sign(const unsigned char seed[32], const unsigned char *m, size_t n, unsigned char sig[64]) {
    size_t sl = 64;
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, seed, 32);
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    int ok = k && c && EVP_DigestSignInit(c, NULL, NULL, NULL, k) == 1 &&
             EVP_DigestSign(c, sig, &sl, m, n) == 1 && sl == 64;
    EVP_MD_CTX_free(c);
    EVP_PKEY_free(k);
    return ok;
}

static int ed_verify(const unsigned char pub[32], const unsigned char *m, size_t n, const unsigned char sig[64]) {
    EVP_PKEY *k = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, pub, 32);
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    int ok = k && c && EVP_DigestVerifyInit(c, NULL, NULL, NULL, k) == 1 &&
             EVP_DigestVerify(c, sig, 64, m, n) == 1;
    EVP_MD_CTX_free(c);
    EVP_PKEY_free(k);
    return ok;
}

/* Signs or verifies (sig checked against pub) the message label || th. */
static int th_sig(int sign, const unsigned char *key, const char *label, const unsigned char th[32], unsigned char sig[64]) {
    unsigned char m[64];
    size_t ln = strlen(label) + 1;
    memcpy(m, label, ln);
    memcpy(m + ln, th, 32);
    return sign ? ed_sign(key, m, ln + 32, sig) : ed_verify(key, m, ln + 32, sig);
}

static EVP_PKEY *x_keygen(unsigned char pub[32]) {
    size_t n = 32;
    EVP_PKEY *k = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_id(EVP_PKEY_X25519, NULL);
    if (!c || EVP_PKEY_keygen_init(c) != 1 || EVP_PKEY_keygen(c, &k) != 1 ||
        EVP_PKEY_get_raw_public_key(k, pub, &n) != 1 || n != 32) {
        EVP_PKEY_free(k);
        k = NULL;
    }
    EVP_PKEY_CTX_free(c);
    return k;
}

/* X25519; OpenSSL refuses an all-zero result, so low-order peer keys fail here. */
static int x_shared(EVP_PKEY *mine, const unsigned char peer[32], unsigned char out[32]) {
    size_t n = 32;
    EVP_PKEY *p = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, peer, 32);
    EVP_PKEY_CTX *c = mine ? EVP_PKEY_CTX_new(mine, NULL) : NULL;
    int ok = p && c && EVP_PKEY_derive_init(c) == 1 && EVP_PKEY_derive_set_peer(c, p) == 1 &&
             EVP_PKEY_derive(c, out, &n) == 1 && n == 32;
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(p);
    return ok;
}

/* ChaCha20-Poly1305. Sealing writes n + 16 bytes (ciphertext || tag) to out; opening reads
 * n >= 16 bytes (ciphertext || tag) and writes n - 16. in and out may be the same buffer. */
static int aead(int enc, const unsigned char key[32], const unsigned char nonce[12], const unsigned char *aad,
                size_t aadn, const unsigned char *in, size_t n, unsigned char *out) {
    int len = 0, fin = 0;
    size_t m = enc ? n : n - 16;
    unsigned char tag[16];
    EVP_CIPHER_CTX *c;
    if (!enc && n < 16) return 0;
    if (!enc) memcpy(tag, in + m, 16);
    c = EVP_CIPHER_CTX_new();
    int ok = c && EVP_CipherInit_ex(c, EVP_chacha20_poly1305(), NULL, key, nonce, enc) == 1 &&
             EVP_CipherUpdate(c, NULL, &len, aad, (int)aadn) == 1 &&
             (enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_SET_TAG, 16, tag) == 1) &&
             EVP_CipherUpdate(c, out, &len, in, (int)m) == 1 && EVP_CipherFinal_ex(c, out + len, &fin) == 1 &&
             (size_t)(len + fin) == m && (!enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_GET_TAG, 16, out + m) == 1);
    EVP_CIPHER_CTX_free(c);
    return ok;
}

/* Reads a 64-byte secret and checks that its public half is the one its seed derives. */
static int load_secret(JNIEnv *env, jbyteArray a, unsigned char sk[64]) {
    unsigned char pub[32];
    if (!fixed(env, a, sk, 64, IAE, "secret key")) return 0;
    if (ed_pub(sk, pub) && CRYPTO_memcmp(pub, sk + 32, 32) == 0) return 1;
    OPENSSL_cleanse(sk, 64);
    throw_(env, IAE, "secret key does not match its public key");
    return 0;
}

/* ── handle table ────────────────────────────────────────────────────── */

enum { K_SESSION = 1, K_GAME = 2 };

typedef struct {
    int kind, refs;
    size_t size;
    pthread_mutex_t mu;
} obj_t;

enum { S_CLIENT_SENT = 1, S_SERVER_SENT, S_READY, S_FAILED };

typedef struct {
    obj_t o;
    int client, state;
    unsigned char seed[32], hello[HELLO_C], peer[32], th[32];
    unsigned char k_send[32], k_recv[32], k_confirm[32], sas[32];
    EVP_PKEY *eph;
} session_t;

typedef struct {
    obj_t o;
    unsigned char k_in[32], k_out[32];
    uint64_t n_in, n_out;
} game_t;

#define SLOTS 4096 /* a handle is (counter << 12) | slot index, so it is nonzero and positive */
static struct { jlong id; obj_t *o; } slots[SLOTS];
static pthread_mutex_t tab_mu = PTHREAD_MUTEX_INITIALIZER;
static jlong counter;

static void *new_obj(int kind, size_t size) {
    obj_t *o = calloc(1, size);
    if (!o) return NULL;
    o->kind = kind;
    o->refs = 1;
    o->size = size;
    pthread_mutex_init(&o->mu, NULL);
    return o;
}

static void free_obj(obj_t *o) {
    if (o->kind == K_SESSION) EVP_PKEY_free(((session_t *)o)->eph);
    pthread_mutex_destroy(&o->mu);
    OPENSSL_cleanse(o, o->size);
    free(o);
}

/* Registers o (owning its initial reference); returns 0 and frees o when the table is full. */
static jlong put(obj_t *o) {
    jlong h = 0;
    pthread_mutex_lock(&tab_mu);
    for (int i = 0; i < SLOTS && !h; i++)
        if (!slots[i].o) {
            h = (++counter << 12) | i;
            slots[i].id = h;
            slots[i].o = o;
        }
    pthread_mutex_unlock(&tab_mu);
    if (!h) free_obj(o);
    return h;
}

/* Finds and locks the object of handle h; release() unlocks it and drops the reference. */
static void *acquire(jlong h, int kind) {
    obj_t *o = NULL;
    if (h <= 0) return NULL;
    pthread_mutex_lock(&tab_mu);
    if (slots[h & (SLOTS - 1)].id == h && slots[h & (SLOTS - 1)].o->kind == kind) {
        o = slots[h & (SLOTS - 1)].o;
        o->refs++;
    }
    pthread_mutex_unlock(&tab_mu);
    if (o) pthread_mutex_lock(&o->mu);
    return o;
}

static void unref(obj_t *o) {
    int last;
    pthread_mutex_lock(&tab_mu);
    last = --o->refs == 0;
    pthread_mutex_unlock(&tab_mu);
    if (last) free_obj(o);
}

static void release(void *p) {
    pthread_mutex_unlock(&((obj_t *)p)->mu);
    unref(p);
}

/* Removes handle h from the table; the object is freed (and zeroed) once no call still uses it. */
static void drop(jlong h, int kind) {
    obj_t *o = NULL;
    if (h <= 0) return;
    pthread_mutex_lock(&tab_mu);
    if (slots[h & (SLOTS - 1)].id == h && slots[h & (SLOTS - 1)].o->kind == kind) {
        o = slots[h & (SLOTS - 1)].o;
        slots[h & (SLOTS - 1)].id = 0;
        slots[h & (SLOTS - 1)].o = NULL;
    }
    pthread_mutex_unlock(&tab_mu);
    if (o) unref(o);
}

/* Returns the locked session of h, or throws IllegalStateException unless it is ready. */
static session_t *ready_session(JNIEnv *env, jlong h) {
    session_t *s = acquire(h, K_SESSION);
    if (s && s->state == S_READY) return s;
    if (s) release(s);
    throw_(env, ISE, s ? "handshake not finished" : "unknown session handle");
    return NULL;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_talvivel_proto_TalvivelProto_##name

/* ── identity & MAU ──────────────────────────────────────────────────── */

JNI(jbyteArray, generateSigningIdentity)(JNIEnv *env, jclass cls) {
    unsigned char out[96];
    size_t n = 32;
    jbyteArray r = NULL;
    EVP_PKEY *k = EVP_PKEY_Q_keygen(NULL, NULL, "ED25519");
    if (k && EVP_PKEY_get_raw_private_key(k, out, &n) == 1 && n == 32 &&
        EVP_PKEY_get_raw_public_key(k, out + 32, &n) == 1 && n == 32) {
        memcpy(out + 64, out + 32, 32);
        r = jbytes(env, out, 96);
    } else {
        throw_(env, ISE, "Ed25519 key generation failed");
    }
    EVP_PKEY_free(k);
    OPENSSL_cleanse(out, sizeof out);
    return r;
}

JNI(jbyteArray, publicKeyFromSecret)(JNIEnv *env, jclass cls, jbyteArray secret) {
    unsigned char sk[64];
    jbyteArray r;
    if (!load_secret(env, secret, sk)) return NULL;
    r = jbytes(env, sk + 32, 32); /* load_secret checked these equal the seed's derived key */
    OPENSSL_cleanse(sk, sizeof sk);
    return r;
}

JNI(jstring, bridgeIdFromPublicKey)(JNIEnv *env, jclass cls, jbyteArray publicKey) {
    unsigned char pub[32], d[32];
    if (!fixed(env, publicKey, pub, 32, IAE, "public key")) return NULL;
    if (!sha256v(d, L("talvivel-bridge-v2"), P(pub, 32), END)) { throw_(env, ISE, "SHA-256 failed"); return NULL; }
    return b64u(env, d, 32);
}

JNI(jstring, deviceMauHash)(JNIEnv *env, jclass cls, jstring appId, jbyteArray deviceKey) {
    unsigned char pub[32], d[32], *app;
    size_t n;
    int ok;
    if (!fixed(env, deviceKey, pub, 32, IAE, "device key") || !(app = utf8(env, appId, &n))) return NULL;
    ok = sha256v(d, L("talvivel-device-mau-v1"), P(app, n), P("", 1), P(pub, 32), END);
    free(app);
    if (!ok) { throw_(env, ISE, "SHA-256 failed"); return NULL; }
    return b64u(env, d, 32);
}

JNI(jstring, signBridgeAuth)(JNIEnv *env, jclass cls, jstring bridgeId, jlong ts, jbyteArray secret) {
    static const char label[] = "talvivel-bridge-auth-v1";
    unsigned char sk[64], sig[64], *id, *m;
    size_t n;
    int ok = 0;
    if (!load_secret(env, secret, sk)) return NULL;
    if ((id = utf8(env, bridgeId, &n)) && (m = malloc(sizeof label + n + 9))) {
        memcpy(m, label, sizeof label);
        memcpy(m + sizeof label, id, n);
        m[sizeof label + n] = 0;
        be64(m + sizeof label + n + 1, (uint64_t)ts);
        ok = ed_sign(sk, m, sizeof label + n + 9, sig);
        free(m);
    }
    free(id);
    OPENSSL_cleanse(sk, sizeof sk);
    if (!ok) { throw_(env, ISE, "signing failed"); return NULL; }
    return b64u(env, sig, 64);
}

JNI(jstring, pairCodeHash)(JNIEnv *env, jclass cls, jstring code) {
    unsigned char d[32], *c;
    size_t n;
    int ok;
    if (!(c = utf8(env, code, &n))) return NULL;
    ok = sha256v(d, L("talvivel-pair-code-v1"), P(c, n), END);
    free(c);
    if (!ok) { throw_(env, ISE, "SHA-256 failed"); return NULL; }
    return b64u(env, d, 32);
}

/* ── handshake ───────────────────────────────────────────────────────── */

/* PRK = HKDF-Extract(TH, shared); fills the session's directional keys, confirm key and SAS bytes. */
static int derive_session(session_t *s, const unsigned char shared[32]) {
    unsigned char prk[32], c2s[32], s2c[32];
    int ok = hmacv(s->th, 32, prk, P(shared, 32), END) &&
             hmacv(prk, 32, c2s, L("talvivel-v2 c2s"), P("\1", 1), END) &&
             hmacv(prk, 32, s2c, L("talvivel-v2 s2c"), P("\1", 1), END) &&
             hmacv(prk, 32, s->k_confirm, L("talvivel-v2 confirm"), P("\1", 1), END) &&
             hmacv(prk, 32, s->sas, L("talvivel-v2 sas"), P("\1", 1), END);
    memcpy(s->k_send, s->client ? c2s : s2c, 32);
    memcpy(s->k_recv, s->client ? s2c : c2s, 32);
    OPENSSL_cleanse(prk, 32);
    OPENSSL_cleanse(c2s, 32);
    OPENSSL_cleanse(s2c, 32);
    return ok;
}

JNI(jbyteArray, clientHandshakeInit)(JNIEnv *env, jclass cls, jbyteArray deviceSecret) {
    unsigned char sk[64], out[8 + HELLO_C];
    jbyteArray r = NULL;
    jlong h;
    session_t *s;
    if (!load_secret(env, deviceSecret, sk)) return NULL;
    s = new_obj(K_SESSION, sizeof *s);
    if (s) {
        s->client = 1;
        s->state = S_CLIENT_SENT;
        memcpy(s->seed, sk, 32);
        s->hello[0] = 1;
        memcpy(s->hello + 1, sk + 32, 32);
        if (!(s->eph = x_keygen(s->hello + 33)) || RAND_bytes(s->hello + 65, 32) != 1) {
            free_obj(&s->o);
            s = NULL;
        }
    }
    OPENSSL_cleanse(sk, sizeof sk);
    if (!s) { throw_(env, ISE, "could not start the handshake"); return NULL; }
    memcpy(out + 8, s->hello, HELLO_C);
    if (!(h = put(&s->o))) { throw_(env, ISE, "too many sessions"); return NULL; }
    be64(out, (uint64_t)h);
    if (!(r = jbytes(env, out, sizeof out))) drop(h, K_SESSION);
    return r;
}

JNI(jbyteArray, serverHandshakeAccept)(JNIEnv *env, jclass cls, jbyteArray clientHello, jbyteArray bridgeSecret) {
    unsigned char sk[64], ch[HELLO_C], out[8 + 32 + HELLO_S], shared[32], *sh = out + 40;
    const char *err = NULL, *ecls = SEC;
    jbyteArray r = NULL;
    jlong h;
    session_t *s = NULL;
    if (!fixed(env, clientHello, ch, HELLO_C, SEC, "client hello") || !load_secret(env, bridgeSecret, sk))
        return NULL;
    if (ch[0] != 1) err = "not a client hello";
    else if (!(s = new_obj(K_SESSION, sizeof *s))) err = "out of memory", ecls = ISE;
    else {
        s->state = S_SERVER_SENT;
        memcpy(s->peer, ch + 1, 32);
        sh[0] = 2;
        memcpy(sh + 1, sk + 32, 32);
        if (!(s->eph = x_keygen(sh + 33)) || RAND_bytes(sh + 65, 32) != 1 ||
            !sha256v(s->th, L("talvivel-hs-v2"), P(ch, HELLO_C), P(sh, 97), END) ||
            !th_sig(1, sk, "talvivel-hs-bridge", s->th, sh + 97))
            err = "could not build the server hello", ecls = ISE;
        else if (!x_shared(s->eph, ch + 33, shared)) err = "invalid client key share";
        else if (!derive_session(s, shared)) err = "key derivation failed", ecls = ISE;
    }
    OPENSSL_cleanse(sk, sizeof sk);
    OPENSSL_cleanse(shared, sizeof shared);
    if (err) {
        if (s) free_obj(&s->o);
        throw_(env, ecls, err);
        return NULL;
    }
    EVP_PKEY_free(s->eph);
    s->eph = NULL;
    memcpy(out + 8, s->peer, 32);
    if (!(h = put(&s->o))) { throw_(env, ISE, "too many sessions"); return NULL; }
    be64(out, (uint64_t)h);
    if (!(r = jbytes(env, out, sizeof out))) drop(h, K_SESSION);
    return r;
}

JNI(jbyteArray, clientHandshakeFinish)(JNIEnv *env, jclass cls, jlong handle, jbyteArray serverHello,
                                       jbyteArray expectedBridgePub) {
    unsigned char sh[HELLO_S], expected[32], shared[32], fin[FINISH];
    const char *err = NULL, *ecls = SEC;
    session_t *s;
    if (!fixed(env, expectedBridgePub, expected, 32, IAE, "expected bridge key") ||
        !fixed(env, serverHello, sh, HELLO_S, SEC, "server hello"))
        return NULL;
    if (!(s = acquire(handle, K_SESSION))) { throw_(env, ISE, "unknown session handle"); return NULL; }
    if (!s->client || s->state != S_CLIENT_SENT) err = "handshake not awaiting a server hello", ecls = ISE;
    else {
        s->state = S_FAILED; /* any failure below ends this handshake for good */
        if (sh[0] != 2) err = "not a server hello";
        else if (CRYPTO_memcmp(sh + 1, expected, 32) != 0) err = "bridge identity does not match the expected key";
        else if (!sha256v(s->th, L("talvivel-hs-v2"), P(s->hello, HELLO_C), P(sh, 97), END) ||
                 !th_sig(0, sh + 1, "talvivel-hs-bridge", s->th, sh + 97))
            err = "bridge handshake signature is invalid";
        else if (!x_shared(s->eph, sh + 33, shared)) err = "invalid bridge key share";
        else if (!derive_session(s, shared)) err = "key derivation failed", ecls = ISE;
        else {
            memcpy(s->peer, sh + 1, 32);
            fin[0] = 3;
            if (!th_sig(1, s->seed, "talvivel-hs-device", s->th, fin + 1) ||
                !hmacv(s->k_confirm, 32, fin + 65, L("talvivel-hs-confirm"), P(s->th, 32), P(fin + 1, 64), END))
                err = "could not build the confirmation", ecls = ISE;
            else s->state = S_READY;
        }
        EVP_PKEY_free(s->eph);
        s->eph = NULL;
        OPENSSL_cleanse(s->seed, 32);
        OPENSSL_cleanse(s->k_confirm, 32);
        OPENSSL_cleanse(shared, 32);
    }
    release(s);
    if (err) { throw_(env, ecls, err); return NULL; }
    return jbytes(env, fin, FINISH);
}

JNI(jbyteArray, serverHandshakeFinalize)(JNIEnv *env, jclass cls, jlong handle, jbyteArray clientFinish) {
    unsigned char fin[FINISH], mac[32], th[32];
    const char *err = NULL, *ecls = SEC;
    session_t *s;
    if (!fixed(env, clientFinish, fin, FINISH, SEC, "client finish")) return NULL;
    if (!(s = acquire(handle, K_SESSION))) { throw_(env, ISE, "unknown session handle"); return NULL; }
    if (s->client || s->state != S_SERVER_SENT) err = "handshake not awaiting a client finish", ecls = ISE;
    else {
        s->state = S_FAILED;
        if (fin[0] != 3) err = "not a client finish";
        else if (!th_sig(0, s->peer, "talvivel-hs-device", s->th, fin + 1)) err = "device handshake signature is invalid";
        else if (!hmacv(s->k_confirm, 32, mac, L("talvivel-hs-confirm"), P(s->th, 32), P(fin + 1, 64), END) ||
                 CRYPTO_memcmp(mac, fin + 65, 32) != 0)
            err = "key confirmation failed";
        else s->state = S_READY;
        OPENSSL_cleanse(s->k_confirm, 32);
        memcpy(th, s->th, 32);
    }
    release(s);
    if (err) { throw_(env, ecls, err); return NULL; }
    return jbytes(env, th, 32);
}

/* ── encrypted transport ─────────────────────────────────────────────── */

static void frame_nonce(unsigned char nonce[12], unsigned char aad[27], int flags, jlong seq) {
    static const char label[] = "talvivel-frame-v2";
    memset(nonce, 0, 3);
    nonce[3] = (unsigned char)flags;
    be64(nonce + 4, (uint64_t)seq);
    memcpy(aad, label, sizeof label);
    memcpy(aad + sizeof label, nonce + 3, 9);
}

JNI(jbyteArray, sealPayload)(JNIEnv *env, jclass cls, jlong handle, jint flags, jlong seq, jbyteArray plaintext) {
    unsigned char nonce[12], aad[27], *pt, *out = NULL;
    size_t n;
    int ok = 0;
    jbyteArray r = NULL;
    session_t *s;
    if (flags < 0 || flags > 255) { throw_(env, IAE, "flags must be 0..255"); return NULL; }
    if (!(pt = bytes(env, plaintext, &n))) return NULL;
    if (n > MAX_BODY) throw_(env, IAE, "payload too large");
    else if ((s = ready_session(env, handle)) != NULL) {
        frame_nonce(nonce, aad, flags, seq);
        ok = (out = malloc(n + 16)) && aead(1, s->k_send, nonce, aad, sizeof aad, pt, n, out);
        release(s);
        if (ok) r = jbytes(env, out, n + 16);
        else throw_(env, ISE, "sealing failed");
    }
    free(pt);
    free(out);
    return r;
}

/* Returns null without an exception whenever the payload does not open (bad tag, flags or seq
 * differing from the sealer's, unknown or unfinished handle). */
JNI(jbyteArray, openPayload)(JNIEnv *env, jclass cls, jlong handle, jint flags, jlong seq, jbyteArray payload) {
    unsigned char nonce[12], aad[27], *ct;
    size_t n;
    int ok = 0;
    jbyteArray r = NULL;
    session_t *s;
    if (flags < 0 || flags > 255 || !payload) return NULL;
    if (!(ct = bytes(env, payload, &n))) return NULL;
    if (n >= 16 && n <= MAX_BODY + 16 && (s = acquire(handle, K_SESSION)) != NULL) {
        if (s->state == S_READY) {
            frame_nonce(nonce, aad, flags, seq);
            ok = aead(0, s->k_recv, nonce, aad, sizeof aad, ct, n, ct);
        }
        release(s);
    }
    if (ok) r = jbytes(env, ct, n - 16);
    OPENSSL_cleanse(ct, n);
    free(ct);
    return r;
}

JNI(jstring, sessionSas)(JNIEnv *env, jclass cls, jlong handle) {
    char out[8];
    uint32_t v;
    session_t *s = ready_session(env, handle);
    if (!s) return NULL;
    v = ((uint32_t)s->sas[0] << 24 | (uint32_t)s->sas[1] << 16 | (uint32_t)s->sas[2] << 8 | s->sas[3]) % 1000000u;
    release(s);
    snprintf(out, sizeof out, "%03u-%03u", (unsigned)(v / 1000), (unsigned)(v % 1000));
    return (*env)->NewStringUTF(env, out);
}

/* A 32-byte field of a ready session, as a new Java array. */
static jbyteArray session_field(JNIEnv *env, jlong handle, size_t offset) {
    unsigned char out[32];
    session_t *s = ready_session(env, handle);
    if (!s) return NULL;
    memcpy(out, (unsigned char *)s + offset, 32);
    release(s);
    return jbytes(env, out, 32);
}

JNI(jbyteArray, peerIdentityPin)(JNIEnv *env, jclass cls, jlong handle) {
    return session_field(env, handle, offsetof(session_t, peer));
}

JNI(jbyteArray, sessionTranscript)(JNIEnv *env, jclass cls, jlong handle) {
    return session_field(env, handle, offsetof(session_t, th));
}

JNI(void, closeSession)(JNIEnv *env, jclass cls, jlong handle) { drop(handle, K_SESSION); }

/* ── frames ──────────────────────────────────────────────────────────── */

/* hdr[0..hn) followed by the bytes of a, as a new Java array. */
static jbyteArray with_header(JNIEnv *env, const unsigned char *hdr, size_t hn, jbyteArray a) {
    size_t n;
    jbyteArray r;
    unsigned char *body = bytes(env, a, &n), *out;
    if (!body) return NULL;
    if (n > (size_t)0x7fffffff - hn || !(out = malloc(hn + n))) {
        free(body);
        throw_(env, IAE, "body too large");
        return NULL;
    }
    memcpy(out, hdr, hn);
    memcpy(out + hn, body, n);
    r = jbytes(env, out, hn + n);
    free(body);
    free(out);
    return r;
}

/* A copy of raw after checking that it holds at least the min-byte header. */
static jbyteArray checked_copy(JNIEnv *env, jbyteArray raw, jsize min, const char *what) {
    char msg[64];
    size_t n;
    unsigned char *p;
    jbyteArray r;
    if (raw && (*env)->GetArrayLength(env, raw) < min) {
        snprintf(msg, sizeof msg, "%s shorter than %d bytes", what, (int)min);
        throw_(env, IAE, msg);
        return NULL;
    }
    if (!(p = bytes(env, raw, &n))) return NULL;
    r = jbytes(env, p, n);
    free(p);
    return r;
}

JNI(jbyteArray, encodeClientFrame)(JNIEnv *env, jclass cls, jint flags, jlong seq, jbyteArray payload) {
    unsigned char hdr[9];
    if (flags < 0 || flags > 255) { throw_(env, IAE, "flags must be 0..255"); return NULL; }
    hdr[0] = (unsigned char)flags;
    be64(hdr + 1, (uint64_t)seq);
    return with_header(env, hdr, 9, payload);
}

JNI(jbyteArray, decodeClientFrame)(JNIEnv *env, jclass cls, jbyteArray raw) {
    return checked_copy(env, raw, 9, "client frame");
}

JNI(jbyteArray, encodeMuxFrame)(JNIEnv *env, jclass cls, jint msgType, jint requestId, jint meta, jbyteArray body) {
    unsigned char hdr[7];
    if (msgType < 0 || msgType > 255 || meta < 0 || meta > 65535) {
        throw_(env, IAE, "msgType must be 0..255 and meta 0..65535");
        return NULL;
    }
    hdr[0] = (unsigned char)msgType;
    be32(hdr + 1, (uint32_t)requestId);
    hdr[5] = (unsigned char)(meta >> 8);
    hdr[6] = (unsigned char)meta;
    return with_header(env, hdr, 7, body);
}

JNI(jbyteArray, decodeMuxFrame)(JNIEnv *env, jclass cls, jbyteArray raw) {
    return checked_copy(env, raw, 7, "mux frame");
}

/* ── game stream ─────────────────────────────────────────────────────── */

static void game_nonce(unsigned char nonce[12], unsigned char aad[14], int type, uint64_t ctr) {
    memset(nonce, 0, 4);
    be64(nonce + 4, ctr);
    memcpy(aad, "NCST2", 5);
    aad[5] = (unsigned char)type;
    be64(aad + 6, ctr);
}

JNI(jbyteArray, authenticateGame)(JNIEnv *env, jclass cls, jbyteArray root, jstring sessionId,
                                  jbyteArray clientNonce, jbyteArray serverNonce, jbyteArray proof) {
    unsigned char key[32], salt[64], hp[21], prk[32], kauth[32], mine[32], theirs[32], out[8 + 21], *sid;
    size_t n;
    int ok;
    jlong h;
    game_t *g = NULL;
    if (!fixed(env, root, key, 32, IAE, "stream key") || !fixed(env, clientNonce, salt, 32, IAE, "client nonce") ||
        !fixed(env, serverNonce, salt + 32, 32, SEC, "host nonce") || !fixed(env, proof, hp, 21, SEC, "host proof") ||
        !(sid = utf8(env, sessionId, &n))) {
        OPENSSL_cleanse(key, 32);
        return NULL;
    }
    ok = hmacv(salt, 64, prk, P(key, 32), END) &&
         hmacv(prk, 32, kauth, L("talvivel-game-v1 auth"), P(sid, n), P("\1", 1), END) &&
         hmacv(prk, 32, theirs, L("talvivel-game-v1 host"), P(sid, n), P("\1", 1), END) &&
         hmacv(prk, 32, mine, L("talvivel-game-v1 client"), P(sid, n), P("\1", 1), END) &&
         hmacv(kauth, 32, prk, L("host"), P(salt, 64), END); /* prk now holds the expected host proof */
    free(sid);
    if (!ok) throw_(env, ISE, "game key derivation failed");
    else if (CRYPTO_memcmp(prk, hp, 21) != 0) throw_(env, SEC, "game host proof is invalid");
    else if (!hmacv(kauth, 32, prk, L("client"), P(salt, 64), END) || !(g = new_obj(K_GAME, sizeof *g)))
        throw_(env, ISE, "could not set up the game cipher");
    else {
        memcpy(g->k_in, theirs, 32);
        memcpy(g->k_out, mine, 32);
        memcpy(out + 8, prk, 21);
    }
    OPENSSL_cleanse(key, 32);
    OPENSSL_cleanse(prk, 32);
    OPENSSL_cleanse(kauth, 32);
    OPENSSL_cleanse(mine, 32);
    OPENSSL_cleanse(theirs, 32);
    if (!g) return NULL;
    if (!(h = put(&g->o))) { throw_(env, ISE, "too many game handles"); return NULL; }
    be64(out, (uint64_t)h);
    jbyteArray r = jbytes(env, out, sizeof out);
    if (!r) drop(h, K_GAME);
    return r;
}

JNI(jbyteArray, sealGameControl)(JNIEnv *env, jclass cls, jlong handle, jbyteArray body) {
    unsigned char nonce[12], aad[14], *pt, *out = NULL;
    size_t n;
    int ok = 0;
    jbyteArray r = NULL;
    game_t *g;
    if (!(pt = bytes(env, body, &n))) return NULL;
    if (n > MAX_CONTROL) throw_(env, IAE, "control message too large");
    else if (!(g = acquire(handle, K_GAME))) throw_(env, ISE, "unknown game handle");
    else {
        game_nonce(nonce, aad, 0, g->n_out);
        ok = (out = malloc(4 + n + 16)) && aead(1, g->k_out, nonce, aad, sizeof aad, pt, n, out + 4);
        if (ok) g->n_out++;
        release(g);
        if (ok) {
            be32(out, (uint32_t)(n + 16));
            r = jbytes(env, out, 4 + n + 16);
        } else {
            throw_(env, ISE, "sealing failed");
        }
    }
    OPENSSL_cleanse(pt, n);
    free(pt);
    free(out);
    return r;
}

JNI(jint, openGamePacket)(JNIEnv *env, jclass cls, jlong handle, jint type, jbyteArray buffer, jint size) {
    unsigned char nonce[12], aad[14], *p;
    int ok = 0;
    game_t *g;
    if (type < 1 || type > 3) { throw_(env, IAE, "packet type must be 1..3"); return -1; }
    if (!buffer || size < 16 || size > (*env)->GetArrayLength(env, buffer)) {
        throw_(env, IAE, "invalid sealed packet size");
        return -1;
    }
    if (!(p = malloc((size_t)size))) { throw_(env, ISE, "out of memory"); return -1; }
    (*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *)p);
    if (!(g = acquire(handle, K_GAME))) throw_(env, ISE, "unknown game handle");
    else {
        game_nonce(nonce, aad, type, g->n_in);
        if ((ok = aead(0, g->k_in, nonce, aad, sizeof aad, p, (size_t)size, p)) != 0) g->n_in++;
        release(g);
        if (ok) (*env)->SetByteArrayRegion(env, buffer, 0, size - 16, (const jbyte *)p);
        else throw_(env, IOE, "game packet failed authentication");
    }
    OPENSSL_cleanse(p, (size_t)size);
    free(p);
    return ok ? size - 16 : -1;
}

JNI(void, closeGame)(JNIEnv *env, jclass cls, jlong handle) { drop(handle, K_GAME); }
