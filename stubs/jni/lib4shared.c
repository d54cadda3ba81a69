/*
 * Stand-in for the app's native library "4shared" (lib4shared.so), which is not available.
 * It is NOT the original library: it implements only the small local protocol that the stand-in
 * servers in stubs/server speak (see the README), for class
 * com.dalnetor.download.free.lagu.a.AdMainSecures:
 *   devSakti - the app's licence check: ALWAYS refuses (returns false), whatever it is given.
 *   sign     - lowercase hex HMAC-SHA256(key = apiKey, message = ts).
 *   decrypt  - hex string -> bytes XOR apiKey (key repeated) -> string.
 *   oauth    - OAuth 1.0 Authorization header value with a PLAINTEXT signature.
 * ads() is left out (nothing calls it).
 * Build: gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *            stubs/jni/lib4shared.c -o target/native/lib4shared.so
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---- compact SHA-256 ---- */
typedef struct { uint32_t h[8]; uint8_t buf[64]; uint64_t len; size_t n; } sha256;

static const uint32_t K[64] = {
    0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
    0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
    0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
    0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
    0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
    0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
    0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
    0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha_block(sha256 *s, const uint8_t *p) {
    uint32_t w[64], a, b, c, d, e, f, g, h, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4*i] << 24 | (uint32_t)p[4*i+1] << 16 | (uint32_t)p[4*i+2] << 8 | p[4*i+3];
    for (i = 16; i < 64; i++)
        w[i] = (ROR(w[i-2], 17) ^ ROR(w[i-2], 19) ^ (w[i-2] >> 10)) + w[i-7]
             + (ROR(w[i-15], 7) ^ ROR(w[i-15], 18) ^ (w[i-15] >> 3)) + w[i-16];
    a = s->h[0]; b = s->h[1]; c = s->h[2]; d = s->h[3];
    e = s->h[4]; f = s->h[5]; g = s->h[6]; h = s->h[7];
    for (i = 0; i < 64; i++) {
        t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d;
    s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}

static void sha_init(sha256 *s) {
    static const uint32_t iv[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,
                                   0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
    memcpy(s->h, iv, sizeof iv); s->len = 0; s->n = 0;
}

static void sha_update(sha256 *s, const uint8_t *p, size_t len) {
    s->len += len;
    while (len--) {
        s->buf[s->n++] = *p++;
        if (s->n == 64) { sha_block(s, s->buf); s->n = 0; }
    }
}

static void sha_final(sha256 *s, uint8_t out[32]) {
    uint64_t bits = s->len * 8;
    uint8_t pad = 0x80, zero = 0, l[8];
    int i;
    sha_update(s, &pad, 1);
    while (s->n != 56) sha_update(s, &zero, 1);
    for (i = 0; i < 8; i++) l[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha_update(s, l, 8);
    for (i = 0; i < 32; i++) out[i] = (uint8_t)(s->h[i / 4] >> (24 - 8 * (i % 4)));
}

static void hmac_sha256(const uint8_t *key, size_t klen, const uint8_t *msg, size_t mlen, uint8_t out[32]) {
    uint8_t k[64] = {0}, pad[64], inner[32];
    sha256 s;
    int i;
    if (klen > 64) { sha_init(&s); sha_update(&s, key, klen); sha_final(&s, k); }
    else memcpy(k, key, klen);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x36;
    sha_init(&s); sha_update(&s, pad, 64); sha_update(&s, msg, mlen); sha_final(&s, inner);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x5c;
    sha_init(&s); sha_update(&s, pad, 64); sha_update(&s, inner, 32); sha_final(&s, out);
}

/* ---- JNI helpers ---- */
/* malloc'ed copy of a Java string's UTF-8 bytes; NULL string -> "". Caller frees. */
static char *str(JNIEnv *env, jstring js) {
    const char *c = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
    size_t n = c ? strlen(c) : 0;
    char *r = malloc(n + 1);
    memcpy(r, c ? c : "", n + 1);
    if (c) (*env)->ReleaseStringUTFChars(env, js, c);
    return r;
}

static int hexval(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

#define FN(name) Java_com_dalnetor_download_free_lagu_a_AdMainSecures_##name

/* The licence check. The stand-in never grants it. */
JNIEXPORT jboolean JNICALL FN(devSakti)(JNIEnv *env, jobject thiz, jobject ctx, jstring apiKey) {
    (void)env; (void)thiz; (void)ctx; (void)apiKey;
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(sign)(JNIEnv *env, jobject thiz, jobject ctx, jstring ts, jstring apiKey) {
    char *m = str(env, ts), *k = str(env, apiKey), hex[65];
    uint8_t mac[32];
    int i;
    (void)thiz; (void)ctx;
    hmac_sha256((uint8_t *)k, strlen(k), (uint8_t *)m, strlen(m), mac);
    for (i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", mac[i]);
    free(m); free(k);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL FN(decrypt)(JNIEnv *env, jobject thiz, jobject ctx, jstring apiKey, jstring hash) {
    char *k = str(env, apiKey), *h = str(env, hash);
    size_t kl = strlen(k), n = strlen(h) / 2, i;
    char *out = calloc(n + 1, 1);
    jstring r;
    (void)thiz; (void)ctx;
    for (i = 0; i < n; i++) {
        int hi = hexval(h[2 * i]), lo = hexval(h[2 * i + 1]);
        if (hi < 0 || lo < 0 || kl == 0) { n = 0; break; }  /* not our hex: give "" */
        out[i] = (char)((hi << 4 | lo) ^ (uint8_t)k[i % kl]);
    }
    out[n] = 0;
    r = (*env)->NewStringUTF(env, out);
    free(k); free(h); free(out);
    return r;
}

JNIEXPORT jstring JNICALL FN(oauth)(JNIEnv *env, jobject thiz, jobject ctx, jstring apiKey,
        jstring method, jstring url, jstring key, jstring vect, jstring oauth, jstring open, jstring refresh) {
    static unsigned counter;
    char *ck = str(env, key), *cs = str(env, vect), *tk = str(env, oauth), *ts = str(env, open),
         *tm = str(env, refresh), *buf;
    const char *fmt = "OAuth oauth_consumer_key=\"%s\", oauth_token=\"%s\", "
        "oauth_signature_method=\"PLAINTEXT\", oauth_timestamp=\"%s\", oauth_nonce=\"%08x%04x\", "
        "oauth_version=\"1.0\", oauth_signature=\"%s&%s\"";
    size_t len = strlen(fmt) + strlen(ck) + strlen(cs) + strlen(tk) + strlen(ts) + strlen(tm) + 16;
    jstring r;
    (void)thiz; (void)ctx; (void)apiKey; (void)method; (void)url;
    buf = malloc(len);
    snprintf(buf, len, fmt, ck, tk, tm, (unsigned)time(NULL), (++counter) & 0xffff, cs, ts);
    r = (*env)->NewStringUTF(env, buf);
    free(ck); free(cs); free(tk); free(ts); free(tm); free(buf);
    return r;
}
