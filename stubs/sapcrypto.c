/*
 * sapcrypto.c - a stand-in for the native library "sapcrypto" that the SAPJCE provider loads.
 * Written for this project on OpenSSL 3 libcrypto; it is NOT the real library. It implements
 * the JNI natives of the CCL* classes that the provider's jobs reach, with OpenSSL doing the work.
 *
 * Names that this stand-in and the Java classes agree on:
 *  hashes      MD5 SHA1 SHA224 SHA256 SHA384 SHA512
 *  signatures  RSA;<hash|NONE>  ECDSA;<hash|NONE>
 *  key pairs   RSA-<bits>  EC-<curve>  DH-<bits> (p and g generated here, FIPS 186-2 kind),
 *              or DH p, g, l (jniNewByDHParameters)
 *  curves      P-192 P-224 P-256 P-384 P-521
 *  ciphers     <AES|DES|DESede>;<ECB|CBC|GCM>;<NoPadding|PKCS5Padding> (GCM: AES, NoPadding)
 *  encryption  RSA;PKCS1
 *  KDF         PBEWithMD5AndTripleDES (the JDK's JCEKS key sealing); private keys are wrapped
 *              under OID 1.3.6.1.4.1.42.2.19.1 into an EncryptedPrivateKeyInfo
 *  properties  keys: encoded.keyinfo (public X.509, private PKCS#8), rsa.modulus, rsa.pubex,
 *              rsa.privex, rsa.prime.p, rsa.prime.q, rsa.exponent.p, rsa.exponent.q,
 *              rsa.coefficient, ec.curve (string), ec.public.x, ec.public.y, ec.private, dh.p,
 *              dh.g, dh.y; curves: ec.curve.field.type, ec.oid, ec.aliases (strings),
 *              ec.cofactor, ec.order, ec.generator.x, ec.generator.y, ec.curve.field.prime,
 *              ec.curve.a, ec.curve.b, ec.oid.encoded; DH parameters: dh.p, dh.g
 *  PSE         the PSE format belongs to the real library: this stand-in reads a PKCS#12 file
 *              in its place (own key, its certificate and chain; other certificates trusted)
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/kdf.h>
#include <openssl/param_build.h>
#include <openssl/pkcs12.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define J(t, c, m) JNIEXPORT t JNICALL Java_com_sap_commoncryptolib_provider_##c##_##m
#define O(h) ((obj *)(intptr_t)(h))
#define H(o) ((jlong)(intptr_t)(o))
#define SX(n) "java/security/" n
#define CX(n) "javax/crypto/" n

enum { HASHALG = 1, SIGALG, HASHCTX, RNG, CIPHERALG, CIPHERCTX, SECRETKEY, KEYPAIRALG, KEYPAIR,
       PUBKEY, PRIVKEY, ENCALG, ENCCTX, DECCTX, SIGCTX, VERCTX, KACTX, KDFALG, KDFCTX, PSE };

typedef struct {
    int kind;
    const EVP_MD *md;            /* hash of a hash, HMAC or signature */
    const char *name;            /* cipher, signature key type */
    int mode, pad, enc, started; /* cipher */
    int bits, curve, iter;       /* RSA size, curve index + 1, KDF iterations */
    EVP_MD_CTX *mdctx;
    EVP_MAC_CTX *mac;
    EVP_PKEY *pkey;              /* keys, key pairs, DH parameters, key of a context */
    EVP_PKEY_CTX *pctx;
    EVP_CIPHER_CTX *cctx;
    unsigned char key[32], iv[16];
    int klen, ivlen, pending;
    unsigned char *buf;          /* HMAC key, salt, buffered GCM input */
    int len;
    X509 *cert;
    STACK_OF(X509) *chain, *trusted;
} obj;

static int fips = 0;

static const char *hashes[] = { "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
static const char *ciphers[] = { "AES", "DES", "DESede" };
static const char *modes[] = { "ECB", "CBC", "GCM" };
static const char *pads[] = { "NoPadding", "PKCS5Padding" };
static const struct { const char *name, *sec; int nid; } curves[] = {
    { "P-192", "secp192r1", NID_X9_62_prime192v1 }, { "P-224", "secp224r1", NID_secp224r1 },
    { "P-256", "secp256r1", NID_X9_62_prime256v1 }, { "P-384", "secp384r1", NID_secp384r1 },
    { "P-521", "secp521r1", NID_secp521r1 } };
static const char *keyprops[][2] = {
    { "rsa.modulus", "n" }, { "rsa.pubex", "e" }, { "rsa.privex", "d" },
    { "rsa.prime.p", "rsa-factor1" }, { "rsa.prime.q", "rsa-factor2" },
    { "rsa.exponent.p", "rsa-exponent1" }, { "rsa.exponent.q", "rsa-exponent2" },
    { "rsa.coefficient", "rsa-coefficient1" }, { "ec.public.x", "qx" }, { "ec.public.y", "qy" },
    { "ec.private", "priv" }, { "dh.p", "p" }, { "dh.g", "g" }, { "dh.y", "pub" } };
#define N(a) ((int)(sizeof(a) / sizeof(a[0])))
static const char *SUNPBE = "1.3.6.1.4.1.42.2.19.1";
static const int SUNPBEITER = 200000; /* iterations of the keys wrapped here */

/* ---- helpers ---------------------------------------------------------------------------- */

static int thr(JNIEnv *e, const char *cls, const char *msg)
{
    if (!(*e)->ExceptionCheck(e))
        (*e)->ThrowNew(e, (*e)->FindClass(e, cls), msg);
    return 0;
}

static obj *mk(int kind)
{
    obj *o = calloc(1, sizeof(obj));
    o->kind = kind;
    return o;
}

static int find(const char **t, int n, const char *s)
{
    for (int i = 0; i < n; i++)
        if (s && !strcmp(t[i], s)) return i;
    return -1;
}

/* copies len bytes of a Java array from off into a new buffer (NULL and an exception if out of range) */
static unsigned char *bytes(JNIEnv *e, jbyteArray a, int off, int len)
{
    unsigned char *b = malloc(len > 0 ? len : 1);
    if (a) (*e)->GetByteArrayRegion(e, a, off, len, (jbyte *)b);
    if ((*e)->ExceptionCheck(e)) { free(b); return NULL; }
    return b;
}

static int alen(JNIEnv *e, jbyteArray a) { return a ? (*e)->GetArrayLength(e, a) : 0; }

/* keeps a copy of a whole Java array in o->buf, in place of the one before */
static void keep(JNIEnv *e, obj *o, jbyteArray a)
{
    OPENSSL_clear_free(o->buf, o->len);
    o->len = alen(e, a);
    o->buf = bytes(e, a, 0, o->len);
}

static jbyteArray arr(JNIEnv *e, const unsigned char *b, int n)
{
    if (!b || n < 0) return NULL;
    jbyteArray a = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)b);
    return a;
}

/* writes n bytes into a Java array at off and gives n, or -1 with the array's index exception */
static int put(JNIEnv *e, jbyteArray a, int off, const unsigned char *b, int n)
{
    (*e)->SetByteArrayRegion(e, a, off, n, (const jbyte *)b);
    return (*e)->ExceptionCheck(e) ? -1 : n;
}

static char *str(JNIEnv *e, jstring s)
{
    if (!s) return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

/* a password as the bytes of its characters, as the JDK's PBE keys take it */
static char *pw(JNIEnv *e, jcharArray p, int *n)
{
    *n = p ? (*e)->GetArrayLength(e, p) : 0;
    jchar *c = p ? (*e)->GetCharArrayElements(e, p, NULL) : NULL;
    char *r = calloc(*n + 1, 1);
    for (int i = 0; i < *n; i++) r[i] = (char)c[i];
    if (c) (*e)->ReleaseCharArrayElements(e, p, c, JNI_ABORT);
    return r;
}

static jbyteArray bnarr(JNIEnv *e, BIGNUM *bn)
{
    if (!bn) return NULL;
    int n = BN_num_bytes(bn);
    unsigned char *b = malloc(n + 1);
    BN_bn2bin(bn, b);
    jbyteArray a = arr(e, b, n);
    free(b);
    BN_free(bn);
    return a;
}

/* DER of an object through an i2d function */
#define DER(e, f, x) ({ unsigned char *d_ = NULL; int n_ = (x) ? f((x), &d_) : -1; \
    jbyteArray a_ = n_ > 0 ? arr(e, d_, n_) : NULL; OPENSSL_free(d_); a_; })

static jlong wrapkey(int kind, EVP_PKEY *k)
{
    if (!k) return 0;
    obj *o = mk(kind);
    o->pkey = k;
    return H(o);
}

static jlong sharekey(int kind, EVP_PKEY *k)
{
    if (k) EVP_PKEY_up_ref(k);
    return wrapkey(kind, k);
}

/* builds a key from big-endian numbers and other parameters */
typedef struct { OSSL_PARAM_BLD *b; BIGNUM *bn[10]; int n; } keybld;

static void kbn(JNIEnv *e, keybld *k, const char *key, jbyteArray a)
{
    int n = alen(e, a);
    unsigned char *b = bytes(e, a, 0, n);
    if (!b) return;
    k->bn[k->n] = BN_bin2bn(b, n, NULL);
    OSSL_PARAM_BLD_push_BN(k->b, key, k->bn[k->n++]);
    free(b);
}

static void kpkey(keybld *k, const char *key, EVP_PKEY *from)
{
    BIGNUM **bn = &k->bn[k->n++];
    *bn = NULL;
    EVP_PKEY_get_bn_param(from, key, bn);
    OSSL_PARAM_BLD_push_BN(k->b, key, *bn);
}

static EVP_PKEY *kmake(keybld *k, const char *type, int sel)
{
    EVP_PKEY *r = NULL;
    OSSL_PARAM *p = OSSL_PARAM_BLD_to_param(k->b);
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, type, NULL);
    if (p && c && EVP_PKEY_fromdata_init(c) > 0) EVP_PKEY_fromdata(c, &r, sel, p);
    EVP_PKEY_CTX_free(c);
    OSSL_PARAM_free(p);
    OSSL_PARAM_BLD_free(k->b);
    while (k->n) BN_free(k->bn[--k->n]);
    return r;
}

/* ---- CCL and CCLObject -------------------------------------------------------------------- */

J(jint, CCL, jniInitialize)(JNIEnv *e, jclass c, jstring path, jboolean fipsMode)
{
    static int loaded = 0;
    fips = fipsMode;
    if (!loaded) {
        OSSL_PROVIDER_load(NULL, "legacy");
        OSSL_PROVIDER_load(NULL, "default");
        OBJ_create(SUNPBE, "PBEWithMD5AndTripleDES", "PBEWithMD5AndTripleDES");
        loaded = 1;
    }
    return 0;
}

static void join(char *b, const char *pre, const char **t, int n)
{
    for (int i = 0; i < n; i++) {
        if (*b) strcat(b, ",");
        strcat(strcat(b, pre), t[i]);
    }
}

J(jstring, CCL, jniGetProperties)(JNIEnv *e, jclass c, jstring jname)
{
    char b[512] = "", *n = str(e, jname);
    const char *cv[N(curves)];
    for (int i = 0; i < N(curves); i++) cv[i] = curves[i].name;
    if (!n) return NULL;
    if (!strcmp(n, "LIBRARY-VERSION")) strcpy(b, "sapcrypto stand-in 1.0 (not the real library)");
    else if (!strcmp(n, "VERSION")) strcpy(b, OpenSSL_version(OPENSSL_VERSION));
    else if (!strcmp(n, "FIPS 140-2")) strcpy(b, fips ? "YES" : "NO");
    else if (!strcmp(n, "PROPERTIES"))
        strcpy(b, "LIBRARY-VERSION,VERSION,FIPS 140-2,HASH-ALGORITHMS,KEYEDHASH-ALGORITHMS,"
                  "KEYEXCHANGE-ALGORITHMS,ENCRYPTION-ALGORITHMS,ELLIPTIC-CURVES");
    else if (!strcmp(n, "HASH-ALGORITHMS")) join(b, "", hashes, N(hashes));
    else if (!strcmp(n, "KEYEDHASH-ALGORITHMS")) join(b, "HMAC-", hashes, N(hashes));
    else if (!strcmp(n, "KEYEXCHANGE-ALGORITHMS")) strcpy(b, "ECDH,DH");
    else if (!strcmp(n, "ENCRYPTION-ALGORITHMS")) { join(b, "", ciphers, N(ciphers)); strcat(b, ",RSA"); }
    else if (!strcmp(n, "ELLIPTIC-CURVES")) join(b, "", cv, N(curves));
    free(n);
    return *b ? (*e)->NewStringUTF(e, b) : NULL;
}

J(void, CCLObject, jniReleaseObject)(JNIEnv *e, jobject self, jlong h)
{
    obj *o = O(h);
    if (!o) return;
    switch (o->kind) {
    case HASHCTX: EVP_MD_CTX_free(o->mdctx); EVP_MAC_CTX_free(o->mac); break;
    case CIPHERCTX: EVP_CIPHER_CTX_free(o->cctx); break;
    case ENCCTX: case DECCTX: case KACTX: EVP_PKEY_CTX_free(o->pctx); break;
    case PSE: X509_free(o->cert); sk_X509_pop_free(o->chain, X509_free);
              sk_X509_pop_free(o->trusted, X509_free); break;
    }
    EVP_PKEY_free(o->pkey);
    OPENSSL_clear_free(o->buf, o->len);
    OPENSSL_cleanse(o, sizeof(obj));
    free(o);
}

static int curveof(EVP_PKEY *k)
{
    char g[64];
    if (!k || !EVP_PKEY_get_utf8_string_param(k, OSSL_PKEY_PARAM_GROUP_NAME, g, sizeof g, NULL)) return 0;
    for (int i = 0; i < N(curves); i++)
        if (OBJ_sn2nid(g) == curves[i].nid) return i + 1;
    return 0;
}

J(jstring, CCLObject, jniGetStringProperty)(JNIEnv *e, jclass c, jlong h, jstring jname)
{
    obj *o = O(h);
    char b[128] = "", *n = str(e, jname);
    int cv = o->kind == KEYPAIRALG ? o->curve : curveof(o->pkey);
    if (cv && !strcmp(n, "ec.curve")) strcpy(b, curves[cv - 1].name);
    else if (cv && o->kind == KEYPAIRALG) {
        if (!strcmp(n, "ec.curve.field.type")) strcpy(b, "prime");
        else if (!strcmp(n, "ec.oid")) OBJ_obj2txt(b, sizeof b, OBJ_nid2obj(curves[cv - 1].nid), 1);
        else if (!strcmp(n, "ec.aliases")) strcpy(b, curves[cv - 1].sec);
    }
    free(n);
    return *b ? (*e)->NewStringUTF(e, b) : NULL;
}

static BIGNUM *curvebn(int nid, const char *n)
{
    static const char *names[] = { "ec.curve.field.prime", "ec.curve.a", "ec.curve.b",
        "ec.generator.x", "ec.generator.y", "ec.order", "ec.cofactor" };
    EC_GROUP *g = EC_GROUP_new_by_curve_name(nid);
    BIGNUM *v[7], *r = NULL;
    for (int i = 0; i < 5; i++) v[i] = BN_new();
    v[5] = BN_dup(EC_GROUP_get0_order(g));
    v[6] = BN_dup(EC_GROUP_get0_cofactor(g));
    EC_GROUP_get_curve(g, v[0], v[1], v[2], NULL);
    EC_POINT_get_affine_coordinates(g, EC_GROUP_get0_generator(g), v[3], v[4], NULL);
    for (int i = 0; i < 7; i++)
        if (!strcmp(n, names[i])) r = v[i]; else BN_free(v[i]);
    EC_GROUP_free(g);
    return r;
}

J(jbyteArray, CCLObject, jniGetBinaryProperty)(JNIEnv *e, jclass c, jlong h, jstring jname)
{
    obj *o = O(h);
    char *n = str(e, jname);
    jbyteArray r = NULL;
    BIGNUM *bn = NULL;
    if (!strcmp(n, "encoded.keyinfo") && o->kind == PUBKEY) r = DER(e, i2d_PUBKEY, o->pkey);
    else if (!strcmp(n, "encoded.keyinfo") && o->pkey) {
        PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(o->pkey);
        r = DER(e, i2d_PKCS8_PRIV_KEY_INFO, p8);
        PKCS8_PRIV_KEY_INFO_free(p8);
    } else if (o->kind == KEYPAIRALG && o->curve && !strcmp(n, "ec.oid.encoded"))
        r = DER(e, i2d_ASN1_OBJECT, OBJ_nid2obj(curves[o->curve - 1].nid));
    else if (o->kind == KEYPAIRALG && o->curve) r = bnarr(e, curvebn(curves[o->curve - 1].nid, n));
    else if (o->pkey)
        for (int i = 0; i < N(keyprops); i++)
            if (!strcmp(n, keyprops[i][0]) && EVP_PKEY_is_a(o->pkey, n[0] == 'r' ? "RSA" : n[0] == 'e' ? "EC" : "DH")
                && EVP_PKEY_get_bn_param(o->pkey, keyprops[i][1], &bn))
                r = bnarr(e, bn);
    free(n);
    return r;
}

/* ---- hashes, HMAC, random ------------------------------------------------------------------ */

static const EVP_MD *hashmd(const char *n)
{
    int i = find(hashes, N(hashes), n);
    return i < 0 ? NULL : EVP_get_digestbyname(hashes[i]);
}

J(jlong, CCLAlgParamHash, jniNewByIdentifier)(JNIEnv *e, jclass c, jstring jname)
{
    char *n = str(e, jname);
    const EVP_MD *md = hashmd(n);
    free(n);
    if (!md) return 0;
    obj *o = mk(HASHALG);
    o->md = md;
    return H(o);
}

J(jint, CCLAlgParamHash, jniGetHashSize)(JNIEnv *e, jclass c, jlong h)
{
    return EVP_MD_get_size(O(h)->md);
}

J(jlong, CCLHashCtx, jniNew)(JNIEnv *e, jclass c, jlong alg)
{
    obj *o = mk(HASHCTX);
    o->md = O(alg)->md;
    o->mdctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(o->mdctx, o->md, NULL);
    return H(o);
}

J(jlong, CCLHMacCtx, jniNew)(JNIEnv *e, jclass c, jlong alg, jbyteArray key)
{
    static EVP_MAC *hmac = NULL;
    OSSL_PARAM p[2];
    obj *o = mk(HASHCTX);
    if (!hmac) hmac = EVP_MAC_fetch(NULL, "HMAC", NULL);
    o->md = O(alg)->md;
    keep(e, o, key);
    o->mac = EVP_MAC_CTX_new(hmac);
    p[0] = OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, (char *)EVP_MD_get0_name(o->md), 0);
    p[1] = OSSL_PARAM_construct_end();
    if (!o->buf || !EVP_MAC_init(o->mac, o->buf, o->len, p)) {
        Java_com_sap_commoncryptolib_provider_CCLObject_jniReleaseObject(e, NULL, H(o));
        return 0;
    }
    return H(o);
}

static void hreset(obj *o)
{
    if (o->mdctx) EVP_DigestInit_ex(o->mdctx, o->md, NULL);
    else EVP_MAC_init(o->mac, o->buf, o->len, NULL);
}

static void hmore(obj *o, const unsigned char *b, int n)
{
    if (o->mdctx) EVP_DigestUpdate(o->mdctx, b, n);
    else EVP_MAC_update(o->mac, b, n);
}

/* finishes the hash or HMAC into out, gives its length and readies the context for the next */
static int hfinal(obj *o, unsigned char *out)
{
    unsigned int n = 0;
    size_t m = 0;
    if (o->mdctx) EVP_DigestFinal_ex(o->mdctx, out, &n);
    else { EVP_MAC_final(o->mac, out, &m, EVP_MAX_MD_SIZE); n = m; }
    hreset(o);
    return n;
}

J(void, CCLHashCtx, jniMore)(JNIEnv *e, jclass c, jlong h, jbyteArray in, jint off, jint len)
{
    unsigned char *b = bytes(e, in, off, len);
    if (b) hmore(O(h), b, len);
    free(b);
}

J(void, CCLHashCtx, jniMoreNIO)(JNIEnv *e, jclass c, jlong h, jobject buf, jint off, jint lim)
{
    hmore(O(h), (unsigned char *)(*e)->GetDirectBufferAddress(e, buf) + off, lim - off);
}

J(jbyteArray, CCLHashCtx, jniGetValue)(JNIEnv *e, jclass c, jlong h)
{
    unsigned char b[EVP_MAX_MD_SIZE];
    return arr(e, b, hfinal(O(h), b));
}

J(void, CCLHashCtx, jniReset)(JNIEnv *e, jclass c, jlong h) { hreset(O(h)); }

J(jlong, CCLRNGCtx, jniNewByIdentifier)(JNIEnv *e, jclass c, jstring id) { return H(mk(RNG)); }

J(void, CCLRNGCtx, jniGet)(JNIEnv *e, jobject self, jlong h, jbyteArray out)
{
    int n = alen(e, out);
    unsigned char *b = malloc(n + 1);
    if (RAND_bytes(b, n) == 1) put(e, out, 0, b, n);
    else thr(e, "java/lang/IllegalStateException", "no random bytes");
    free(b);
}

J(void, CCLRNGCtx, jniSetSeed)(JNIEnv *e, jobject self, jlong h, jbyteArray seed)
{
    int n = alen(e, seed);
    unsigned char *b = bytes(e, seed, 0, n);
    if (b) RAND_seed(b, n);
    free(b);
}

/* ---- key pairs and keys ------------------------------------------------------------------- */

J(jlong, CCLAlgParamKeyPair, jniNewByIdentifier)(JNIEnv *e, jclass c, jstring jname)
{
    char *n = str(e, jname);
    obj *o = mk(KEYPAIRALG);
    int bits = 0;
    if (!strncmp(n, "RSA-", 4) && (bits = atoi(n + 4)) >= 512 && bits <= 16384) o->bits = bits;
    for (int i = 0; i < N(curves); i++)
        if (!strncmp(n, "EC-", 3) && !strcmp(n + 3, curves[i].name)) o->curve = i + 1;
    if (!strncmp(n, "DH-", 3) && (bits = atoi(n + 3)) >= 512) {
        EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new_from_name(NULL, "DHX", NULL);
        EVP_PKEY *x = NULL;
        size_t pbits = bits;
        OSSL_PARAM p[] = { OSSL_PARAM_construct_utf8_string(OSSL_PKEY_PARAM_FFC_TYPE, "fips186_2", 0),
                           OSSL_PARAM_construct_size_t(OSSL_PKEY_PARAM_FFC_PBITS, &pbits), OSSL_PARAM_construct_end() };
        /* the quick FIPS 186-2 kind (with q), not safe primes: OpenSSL 3 generates it only under its
           X9.42 key type "DHX", so p and g are then taken over as plain DH parameters */
        if (EVP_PKEY_paramgen_init(pc) > 0 && EVP_PKEY_CTX_set_params(pc, p) > 0 && EVP_PKEY_paramgen(pc, &x) > 0) {
            keybld k = { OSSL_PARAM_BLD_new() };
            kpkey(&k, OSSL_PKEY_PARAM_FFC_P, x);
            kpkey(&k, OSSL_PKEY_PARAM_FFC_G, x);
            o->pkey = kmake(&k, "DH", EVP_PKEY_KEY_PARAMETERS);
        }
        EVP_PKEY_free(x);
        EVP_PKEY_CTX_free(pc);
    }
    free(n);
    if (!o->bits && !o->curve && !o->pkey) { free(o); return 0; }
    return H(o);
}

J(jlong, CCLAlgParamKeyPair, jniNewByDHParameters)(JNIEnv *e, jclass c, jbyteArray p, jbyteArray g, jint l)
{
    keybld k = { OSSL_PARAM_BLD_new() };
    kbn(e, &k, OSSL_PKEY_PARAM_FFC_P, p);
    kbn(e, &k, OSSL_PKEY_PARAM_FFC_G, g);
    if (l > 0) OSSL_PARAM_BLD_push_int(k.b, OSSL_PKEY_PARAM_DH_PRIV_LEN, l);
    return wrapkey(KEYPAIRALG, kmake(&k, "DH", EVP_PKEY_KEY_PARAMETERS));
}

J(jlong, CCLKeyPair, jniCreateKeyPair)(JNIEnv *e, jclass c, jlong alg)
{
    obj *a = O(alg);
    EVP_PKEY *k = NULL;
    if (a->bits) k = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t)a->bits);
    else if (a->curve) k = EVP_PKEY_Q_keygen(NULL, NULL, "EC", OBJ_nid2sn(curves[a->curve - 1].nid));
    else {
        EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(a->pkey, NULL);
        if (EVP_PKEY_keygen_init(pc) > 0) EVP_PKEY_keygen(pc, &k);
        EVP_PKEY_CTX_free(pc);
    }
    return wrapkey(KEYPAIR, k);
}

J(jlong, CCLKeyPair, jniGetPrivateKey)(JNIEnv *e, jclass c, jlong h) { return sharekey(PRIVKEY, O(h)->pkey); }
J(jlong, CCLKeyPair, jniGetPublicKey)(JNIEnv *e, jclass c, jlong h) { return sharekey(PUBKEY, O(h)->pkey); }

J(jlong, CCLPublicKey, jniNew)(JNIEnv *e, jclass c, jbyteArray der)
{
    int n = alen(e, der);
    unsigned char *b = bytes(e, der, 0, n);
    const unsigned char *p = b;
    jlong r = b ? wrapkey(PUBKEY, d2i_PUBKEY(NULL, &p, n)) : 0;
    free(b);
    return r;
}

static EVP_PKEY *eckey(JNIEnv *e, obj *alg, jbyteArray v, int priv)
{
    keybld k = { OSSL_PARAM_BLD_new() };
    int n = alen(e, v), nid = alg->curve ? curves[alg->curve - 1].nid : NID_undef;
    unsigned char *b = bytes(e, v, 0, n), pub[160];
    EC_GROUP *g = EC_GROUP_new_by_curve_name(nid);
    EC_POINT *pt = g ? EC_POINT_new(g) : NULL;
    EVP_PKEY *r = NULL;
    if (pt && b) {
        OSSL_PARAM_BLD_push_utf8_string(k.b, OSSL_PKEY_PARAM_GROUP_NAME, OBJ_nid2sn(nid), 0);
        if (priv) {
            /* the public point goes with the private key, so that its PKCS#8 encoding holds it */
            kbn(e, &k, OSSL_PKEY_PARAM_PRIV_KEY, v);
            EC_POINT_mul(g, pt, k.bn[k.n - 1], NULL, NULL, NULL);
            n = EC_POINT_point2oct(g, pt, POINT_CONVERSION_UNCOMPRESSED, pub, sizeof pub, NULL);
        }
        OSSL_PARAM_BLD_push_octet_string(k.b, OSSL_PKEY_PARAM_PUB_KEY, priv ? pub : b, n);
        r = kmake(&k, "EC", priv ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY);
    } else OSSL_PARAM_BLD_free(k.b);
    if (!r) thr(e, SX("InvalidKeyException"), "invalid EC key");
    EC_POINT_free(pt);
    EC_GROUP_free(g);
    free(b);
    return r;
}

J(jlong, CCLPublicKey, jniImportECKey)(JNIEnv *e, jclass c, jbyteArray point, jlong alg)
{
    return wrapkey(PUBKEY, eckey(e, O(alg), point, 0));
}

J(jlong, CCLPrivateKey, jniImportECKey)(JNIEnv *e, jclass c, jbyteArray s, jlong alg)
{
    return wrapkey(PRIVKEY, eckey(e, O(alg), s, 1));
}

J(jlong, CCLPublicKey, jniImportDHKey)(JNIEnv *e, jclass c, jbyteArray y, jlong alg)
{
    keybld k = { OSSL_PARAM_BLD_new() };
    kpkey(&k, OSSL_PKEY_PARAM_FFC_P, O(alg)->pkey);
    kpkey(&k, OSSL_PKEY_PARAM_FFC_G, O(alg)->pkey);
    kbn(e, &k, OSSL_PKEY_PARAM_PUB_KEY, y);
    EVP_PKEY *r = kmake(&k, "DH", EVP_PKEY_PUBLIC_KEY);
    if (!r) thr(e, SX("InvalidKeyException"), "invalid DH key");
    return wrapkey(PUBKEY, r);
}

static EVP_PKEY *rsakey(JNIEnv *e, jbyteArray *v, int n)
{
    keybld k = { OSSL_PARAM_BLD_new() };
    for (int i = 0; i < n; i++) kbn(e, &k, keyprops[i][1], v[i]); /* the RSA rows, in order */
    EVP_PKEY *r = kmake(&k, "RSA", n > 2 ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY);
    if (!r) thr(e, SX("InvalidKeyException"), "invalid RSA key");
    return r;
}

J(jlong, CCLPublicKey, jniImportRSAKey)(JNIEnv *e, jclass c, jbyteArray m, jbyteArray x)
{
    jbyteArray v[] = { m, x };
    return wrapkey(PUBKEY, rsakey(e, v, 2));
}

J(jlong, CCLPrivateKey, jniImportRSAKey)(JNIEnv *e, jclass c, jbyteArray m, jbyteArray x, jbyteArray d,
    jbyteArray p, jbyteArray q, jbyteArray dp, jbyteArray dq, jbyteArray qi)
{
    jbyteArray v[] = { m, x, d, p, q, dp, dq, qi };
    return wrapkey(PRIVKEY, rsakey(e, v, 8));
}

static EVP_PKEY *pkcs8(const unsigned char *b, int n)
{
    const unsigned char *p = b;
    PKCS8_PRIV_KEY_INFO *p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, n);
    EVP_PKEY *k = p8 ? EVP_PKCS82PKEY(p8) : NULL;
    PKCS8_PRIV_KEY_INFO_free(p8);
    return k;
}

J(jlong, CCLPrivateKey, jniNew)(JNIEnv *e, jclass c, jbyteArray der)
{
    int n = alen(e, der);
    unsigned char *b = bytes(e, der, 0, n);
    jlong r = b ? wrapkey(PRIVKEY, pkcs8(b, n)) : 0;
    free(b);
    return r;
}

/* ---- signatures ---------------------------------------------------------------------------- */

J(jlong, CCLAlgParamSignature, jniNew)(JNIEnv *e, jclass c, jstring jname)
{
    char *n = str(e, jname), *h = strchr(n, ';');
    obj *o = NULL;
    if (h) *h++ = 0;
    if (h && (!strcmp(n, "RSA") || !strcmp(n, "ECDSA")) && (!strcmp(h, "NONE") || hashmd(h))) {
        o = mk(SIGALG);
        o->name = strcmp(n, "RSA") ? "EC" : "RSA";
        o->md = hashmd(h);
    }
    free(n);
    return H(o);
}

static jlong sigctx(jlong alg, int kind)
{
    obj *o = mk(kind);
    o->name = O(alg)->name;
    o->md = O(alg)->md;
    return H(o);
}

J(jlong, CCLSignatureCtx, jniNew)(JNIEnv *e, jclass c, jlong alg) { return sigctx(alg, SIGCTX); }
J(jlong, CCLVerificationCtx, jniNew)(JNIEnv *e, jclass c, jlong alg) { return sigctx(alg, VERCTX); }

static void keyinit(JNIEnv *e, obj *o, obj *k)
{
    if (!k->pkey || !EVP_PKEY_is_a(k->pkey, o->name)) { thr(e, SX("InvalidKeyException"), "wrong key type"); return; }
    EVP_PKEY_free(o->pkey);
    EVP_PKEY_up_ref(o->pkey = k->pkey);
}

J(void, CCLSignatureCtx, jniInit)(JNIEnv *e, jclass c, jlong h, jlong key) { keyinit(e, O(h), O(key)); }
J(void, CCLVerificationCtx, jniInit)(JNIEnv *e, jclass c, jlong h, jlong key) { keyinit(e, O(h), O(key)); }

/* a signing or verifying context for the key, with PKCS#1 padding for RSA and the hash if any */
static EVP_PKEY_CTX *sigpctx(obj *o, int sign)
{
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(o->pkey, NULL);
    if ((sign ? EVP_PKEY_sign_init(pc) : EVP_PKEY_verify_init(pc)) <= 0
        || (!strcmp(o->name, "RSA") && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_PADDING) <= 0)
        || (o->md && EVP_PKEY_CTX_set_signature_md(pc, o->md) <= 0)) {
        EVP_PKEY_CTX_free(pc);
        return NULL;
    }
    return pc;
}

static jint sign(JNIEnv *e, obj *o, const unsigned char *tbs, int n, jbyteArray sig, int off)
{
    EVP_PKEY_CTX *pc = o->pkey ? sigpctx(o, 1) : NULL;
    size_t len = 0;
    unsigned char *s = NULL;
    int r = -1;
    if (pc && EVP_PKEY_sign(pc, NULL, &len, tbs, n) > 0 && (s = malloc(len))
        && EVP_PKEY_sign(pc, s, &len, tbs, n) > 0)
        r = put(e, sig, off, s, len);
    else thr(e, SX("SignatureException"), "signing failed");
    free(s);
    EVP_PKEY_CTX_free(pc);
    return r;
}

static jboolean verify(JNIEnv *e, obj *o, const unsigned char *tbs, int n, jbyteArray sig, int off, int len)
{
    EVP_PKEY_CTX *pc = o->pkey ? sigpctx(o, 0) : NULL;
    unsigned char *s = bytes(e, sig, off, len);
    jboolean r = pc && s && EVP_PKEY_verify(pc, s, len, tbs, n) == 1;
    if (!pc) thr(e, SX("SignatureException"), "verification failed");
    free(s);
    EVP_PKEY_CTX_free(pc);
    return r;
}

J(jint, CCLSignatureCtx, jniSign)(JNIEnv *e, jclass c, jlong h, jbyteArray data, jint off, jint len,
    jbyteArray sig, jint soff)
{
    unsigned char *b = bytes(e, data, off, len);
    jint r = b ? sign(e, O(h), b, len, sig, soff) : -1;
    free(b);
    return r;
}

J(jint, CCLSignatureCtx, jniSignHash)(JNIEnv *e, jclass c, jlong h, jlong hash, jbyteArray sig, jint soff)
{
    unsigned char d[EVP_MAX_MD_SIZE];
    return sign(e, O(h), d, hfinal(O(hash), d), sig, soff);
}

J(jboolean, CCLVerificationCtx, jniVerify)(JNIEnv *e, jclass c, jlong h, jbyteArray data, jint off,
    jint len, jbyteArray sig, jint soff, jint slen)
{
    unsigned char *b = bytes(e, data, off, len);
    jboolean r = b ? verify(e, O(h), b, len, sig, soff, slen) : 0;
    free(b);
    return r;
}

J(jboolean, CCLVerificationCtx, jniVerifyHash)(JNIEnv *e, jclass c, jlong h, jlong hash, jbyteArray sig,
    jint soff, jint slen)
{
    unsigned char d[EVP_MAX_MD_SIZE];
    return verify(e, O(h), d, hfinal(O(hash), d), sig, soff, slen);
}

/* ---- symmetric ciphers --------------------------------------------------------------------- */

J(jlong, CCLAlgParamCipher, jniNewByIdentifier)(JNIEnv *e, jclass c, jstring jname)
{
    char *n = str(e, jname), *m = strchr(n, ';'), *p = m ? strchr(m + 1, ';') : NULL;
    int a, mo, pa;
    obj *o = NULL;
    if (p) { *m++ = 0; *p++ = 0; }
    a = find(ciphers, N(ciphers), n);
    mo = p ? find(modes, N(modes), m) : -1;
    pa = p ? find(pads, N(pads), p) : -1;
    if (a >= 0 && mo >= 0 && pa >= 0 && (mo < 2 || (a == 0 && pa == 0))) {
        o = mk(CIPHERALG);
        o->name = ciphers[a];
        o->mode = mo;
        o->pad = pa;
    }
    free(n);
    return H(o);
}

static int keyok(const char *alg, int n)
{
    return !strcmp(alg, "AES") ? n == 16 || n == 24 || n == 32 : n == (strcmp(alg, "DES") ? 24 : 8);
}

J(jlong, CCLSecretKey, jniNew)(JNIEnv *e, jclass c, jlong alg, jbyteArray key)
{
    int n = alen(e, key);
    if (!key || !keyok(O(alg)->name, n)) return thr(e, SX("InvalidKeyException"), "invalid key length");
    obj *o = mk(SECRETKEY);
    o->klen = n;
    (*e)->GetByteArrayRegion(e, key, 0, n, (jbyte *)o->key);
    return H(o);
}

static int blocksize(obj *o) { return strcmp(o->name, "AES") ? 8 : 16; }

static const EVP_CIPHER *evp(obj *o)
{
    char n[32];
    if (!strcmp(o->name, "AES")) snprintf(n, sizeof n, "AES-%d-%s", o->klen * 8, modes[o->mode]);
    else snprintf(n, sizeof n, "%s-%s", strcmp(o->name, "DES") ? "DES-EDE3" : "DES", modes[o->mode]);
    return EVP_get_cipherbyname(n);
}

J(jlong, CCLCipherCtx, jniNew)(JNIEnv *e, jclass c, jlong alg, jboolean enc)
{
    obj *o = mk(CIPHERCTX);
    o->name = O(alg)->name;
    o->mode = O(alg)->mode;
    o->pad = O(alg)->pad;
    o->enc = enc;
    o->cctx = EVP_CIPHER_CTX_new();
    return H(o);
}

J(void, CCLCipherCtx, jniSetKey)(JNIEnv *e, jclass c, jlong h, jlong key)
{
    obj *o = O(h), *k = O(key);
    if (!keyok(o->name, k->klen)) { thr(e, SX("InvalidKeyException"), "invalid key length"); return; }
    memcpy(o->key, k->key, o->klen = k->klen);
    o->started = 0;
}

J(void, CCLCipherCtx, jniSetIV)(JNIEnv *e, jclass c, jlong h, jbyteArray iv, jint off, jint len)
{
    obj *o = O(h);
    if (o->mode == 2 ? len < 1 || len > 16 : len != blocksize(o)) {
        thr(e, SX("InvalidAlgorithmParameterException"), "invalid IV length");
        return;
    }
    (*e)->GetByteArrayRegion(e, iv, off, len, (jbyte *)o->iv);
    o->ivlen = len;
    o->started = 0;
}

/* keys the context on first use after setKey, setIV or end */
static int start(JNIEnv *e, obj *o)
{
    if (o->started) return 1;
    const EVP_CIPHER *ci = evp(o);
    OSSL_PARAM p[2] = { OSSL_PARAM_construct_end(), OSSL_PARAM_construct_end() };
    size_t ivlen = o->ivlen;
    if (o->mode == 2) p[0] = OSSL_PARAM_construct_size_t(OSSL_CIPHER_PARAM_AEAD_IVLEN, &ivlen);
    if (!ci || !o->klen || !EVP_CipherInit_ex2(o->cctx, ci, NULL, NULL, o->enc, p)
        || !EVP_CipherInit_ex2(o->cctx, NULL, o->key, o->mode ? o->iv : NULL, o->enc, NULL))
        return thr(e, "java/lang/IllegalStateException", "cipher not initialized");
    EVP_CIPHER_CTX_set_padding(o->cctx, o->pad);
    OPENSSL_clear_free(o->buf, o->len);
    o->buf = NULL;
    o->len = o->pending = 0;
    return o->started = 1;
}

J(void, CCLCipherCtx, jniSetAAD)(JNIEnv *e, jclass c, jlong h, jbyteArray aad, jint off, jint len)
{
    obj *o = O(h);
    int n;
    unsigned char *b = start(e, o) ? bytes(e, aad, off, len) : NULL;
    if (b) EVP_CipherUpdate(o->cctx, NULL, &n, b, len);
    free(b);
}

/* runs input through the context into a new buffer; GCM decryption keeps all input for end */
static unsigned char *update(JNIEnv *e, obj *o, const unsigned char *in, int n, int *outl)
{
    unsigned char *out = malloc(n + 32);
    *outl = 0;
    if (!start(e, o)) { free(out); return NULL; }
    if (o->mode == 2 && !o->enc) {
        o->buf = realloc(o->buf, o->len + n + 1);
        memcpy(o->buf + o->len, in, n);
        o->len += n;
    } else if (n > 0) {
        EVP_CipherUpdate(o->cctx, out, outl, in, n);
        o->pending += n - *outl;
    }
    return out;
}

J(jint, CCLCipherCtx, jniMore)(JNIEnv *e, jclass c, jlong h, jbyteArray src, jint soff, jint slen,
    jbyteArray tgt, jint toff)
{
    int n = -1;
    unsigned char *in = bytes(e, src, soff, slen), *out = in ? update(e, O(h), in, slen, &n) : NULL;
    if (out) n = put(e, tgt, toff, out, n);
    free(in);
    free(out);
    return n;
}

J(jint, CCLCipherCtx, jniMoreNIO)(JNIEnv *e, jclass c, jlong h, jobject src, jint spos, jint slim,
    jobject tgt, jint tpos, jint tlim)
{
    int n = -1;
    unsigned char *in = (unsigned char *)(*e)->GetDirectBufferAddress(e, src) + spos;
    unsigned char *out = update(e, O(h), in, slim - spos, &n);
    if (out && n > tlim - tpos) n = thr(e, CX("ShortBufferException"), "output too small") - 1;
    else if (out) memcpy((unsigned char *)(*e)->GetDirectBufferAddress(e, tgt) + tpos, out, n);
    free(out);
    return n;
}

J(jint, CCLCipherCtx, jniEnd)(JNIEnv *e, jclass c, jlong h, jbyteArray tgt, jint toff)
{
    obj *o = O(h);
    int n = 0, f = 0, bs = blocksize(o);
    unsigned char *out = NULL;
    const char *err = NULL;
    if (!start(e, o)) return -1;
    out = malloc(o->len + 64);
    if (o->mode == 2 && !o->enc) {
        if (o->len < 16) err = CX("AEADBadTagException");
        else {
            EVP_CipherUpdate(o->cctx, out, &n, o->buf, o->len - 16);
            EVP_CIPHER_CTX_ctrl(o->cctx, EVP_CTRL_AEAD_SET_TAG, 16, o->buf + o->len - 16);
            if (EVP_CipherFinal_ex(o->cctx, out + n, &f) <= 0) err = CX("AEADBadTagException");
        }
    } else if (o->mode < 2 && o->pending % bs && (!o->pad || !o->enc))
        err = CX("IllegalBlockSizeException");
    else if (EVP_CipherFinal_ex(o->cctx, out, &n) <= 0) err = CX("BadPaddingException");
    else if (o->mode == 2) {
        EVP_CIPHER_CTX_ctrl(o->cctx, EVP_CTRL_AEAD_GET_TAG, 16, out + n);
        n += 16;
    }
    o->started = 0;
    n = err ? thr(e, err, "cipher final failed") - 1 : put(e, tgt, toff, out, n + f);
    free(out);
    return n;
}

J(jint, CCLCipherCtx, jniGetOutputSize)(JNIEnv *e, jclass c, jlong h, jint n, jboolean fin)
{
    obj *o = O(h);
    int bs = blocksize(o), all = (o->started ? o->pending : 0) + n;
    if (o->mode == 2) return o->enc ? n + (fin ? 16 : 0) : fin && o->len + n > 16 ? o->len + n - 16 : 0;
    if (!fin) return all / bs * bs;
    return o->enc && o->pad ? (all / bs + 1) * bs : all;
}

/* ---- RSA encryption ------------------------------------------------------------------------ */

J(jlong, CCLAlgParamEncryption, jniNew)(JNIEnv *e, jclass c, jstring jname)
{
    char *n = str(e, jname);
    jlong r = strcmp(n, "RSA;PKCS1") ? 0 : H(mk(ENCALG));
    free(n);
    return r;
}

J(jlong, CCLEncryptionCtx, jniNew)(JNIEnv *e, jclass c, jlong alg) { return H(mk(ENCCTX)); }
J(jlong, CCLDecryptionCtx, jniNew)(JNIEnv *e, jclass c, jlong alg) { return H(mk(DECCTX)); }

static void encinit(JNIEnv *e, obj *o, obj *k)
{
    EVP_PKEY_CTX_free(o->pctx);
    o->pctx = k->pkey && EVP_PKEY_is_a(k->pkey, "RSA") ? EVP_PKEY_CTX_new(k->pkey, NULL) : NULL;
    if (!o->pctx || (o->kind == ENCCTX ? EVP_PKEY_encrypt_init(o->pctx) : EVP_PKEY_decrypt_init(o->pctx)) <= 0
        || EVP_PKEY_CTX_set_rsa_padding(o->pctx, RSA_PKCS1_PADDING) <= 0)
        thr(e, SX("InvalidKeyException"), "not an RSA key");
}

J(void, CCLEncryptionCtx, jniInit)(JNIEnv *e, jclass c, jlong h, jlong key) { encinit(e, O(h), O(key)); }
J(void, CCLDecryptionCtx, jniInit)(JNIEnv *e, jclass c, jlong h, jlong key) { encinit(e, O(h), O(key)); }

/* encrypts or decrypts in with the RSA context; the result is malloc'd, NULL on failure */
static unsigned char *rsa(obj *o, const unsigned char *in, int n, size_t *outl)
{
    unsigned char *out = malloc(EVP_PKEY_get_size(EVP_PKEY_CTX_get0_pkey(o->pctx)) + 1);
    int (*f)(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t) =
        o->kind == ENCCTX ? EVP_PKEY_encrypt : EVP_PKEY_decrypt;
    *outl = EVP_PKEY_get_size(EVP_PKEY_CTX_get0_pkey(o->pctx));
    if (f(o->pctx, out, outl, in, n) > 0) return out;
    free(out);
    return NULL;
}

static jint rsaput(JNIEnv *e, jlong h, const unsigned char *in, int n, jbyteArray tgt, jint toff)
{
    size_t len;
    unsigned char *out = O(h)->pctx ? rsa(O(h), in, n, &len) : NULL;
    int r = out ? put(e, tgt, toff, out, len) : thr(e, CX("BadPaddingException"), "RSA failed") - 1;
    free(out);
    return r;
}

J(jint, CCLEncryptionCtx, jniEncrypt)(JNIEnv *e, jclass c, jlong h, jbyteArray src, jint soff, jint slen,
    jbyteArray tgt, jint toff)
{
    unsigned char *in = bytes(e, src, soff, slen);
    jint r = in ? rsaput(e, h, in, slen, tgt, toff) : -1;
    free(in);
    return r;
}

J(jint, CCLDecryptionCtx, jniDecrypt)(JNIEnv *e, jclass c, jlong h, jbyteArray src, jint soff, jint slen,
    jbyteArray tgt, jint toff)
{
    return Java_com_sap_commoncryptolib_provider_CCLEncryptionCtx_jniEncrypt(e, c, h, src, soff, slen, tgt, toff);
}

J(jint, CCLEncryptionCtx, jniEncryptKey)(JNIEnv *e, jclass c, jlong h, jlong key, jbyteArray tgt, jint toff)
{
    return rsaput(e, h, O(key)->key, O(key)->klen, tgt, toff);
}

J(jlong, CCLDecryptionCtx, jniDecryptKey)(JNIEnv *e, jclass c, jlong h, jbyteArray src, jint off, jint len)
{
    size_t n = 0;
    unsigned char *in = bytes(e, src, off, len), *out = in && O(h)->pctx ? rsa(O(h), in, len, &n) : NULL;
    obj *k = NULL;
    if (out && n <= 32) {
        k = mk(SECRETKEY);
        memcpy(k->key, out, k->klen = n);
    } else thr(e, SX("InvalidKeyException"), "key decryption failed");
    free(in);
    OPENSSL_clear_free(out, n);
    return H(k);
}

/* ---- key agreement -------------------------------------------------------------------------- */

static int kainit(obj *o, EVP_PKEY *k)
{
    EVP_PKEY_CTX_free(o->pctx);
    o->pctx = EVP_PKEY_CTX_new(k, NULL);
    return EVP_PKEY_derive_init(o->pctx) > 0 && (!EVP_PKEY_is_a(k, "DH") || EVP_PKEY_CTX_set_dh_pad(o->pctx, 1) > 0);
}

J(void, CCLKeyAgreementCtx, jniSetOwnPrivateKey)(JNIEnv *e, jclass c, jlong h, jlong key)
{
    if (!kainit(O(h), O(key)->pkey)) thr(e, SX("InvalidKeyException"), "key does not agree");
}

J(jlong, CCLKeyAgreementCtx, jniNewByOwnPrivateKey)(JNIEnv *e, jclass c, jlong key)
{
    obj *o = mk(KACTX);
    if (kainit(o, O(key)->pkey)) return H(o);
    Java_com_sap_commoncryptolib_provider_CCLObject_jniReleaseObject(e, NULL, H(o));
    return 0;
}

J(void, CCLKeyAgreementCtx, jniSetPeerPublicKey)(JNIEnv *e, jclass c, jlong h, jlong key)
{
    if (EVP_PKEY_derive_set_peer(O(h)->pctx, O(key)->pkey) <= 0)
        thr(e, "java/lang/IllegalStateException", "peer key does not match");
}

J(jint, CCLKeyAgreementCtx, jniGetSharedSecret)(JNIEnv *e, jclass c, jlong h, jbyteArray out, jint off)
{
    size_t n = 0;
    unsigned char *b = NULL;
    jint r = -1;
    if (EVP_PKEY_derive(O(h)->pctx, NULL, &n) <= 0 || !(b = malloc(n)) || EVP_PKEY_derive(O(h)->pctx, b, &n) <= 0)
        thr(e, "java/lang/IllegalStateException", "no shared secret");
    else r = put(e, out, off, b, n);
    OPENSSL_clear_free(b, n);
    return r;
}

/* ---- PBEWithMD5AndTripleDES, as the JDK's JCEKS key store seals keys ------------------------ */

/* key (24 bytes) and IV (8 bytes) from an 8-byte salt, each half hashed iter times with MD5 */
static void sunpbe(const unsigned char *salt, int iter, const char *pass, int plen, unsigned char *out)
{
    unsigned char s[8], d[16];
    memcpy(s, salt, 8);
    if (!memcmp(s, s + 4, 4))
        for (int i = 0; i < 2; i++) { unsigned char t = s[i]; s[i] = s[3 - i]; s[3 - i] = t; }
    for (int half = 0; half < 2; half++) {
        unsigned int n = 4;
        memcpy(d, s + 4 * half, 4);
        for (int i = 0; i < iter; i++) {
            EVP_MD_CTX *m = EVP_MD_CTX_new();
            EVP_DigestInit_ex(m, EVP_md5(), NULL);
            EVP_DigestUpdate(m, d, n);
            EVP_DigestUpdate(m, pass, plen);
            EVP_DigestFinal_ex(m, d, &n);
            EVP_MD_CTX_free(m);
        }
        memcpy(out + 16 * half, d, 16);
    }
}

/* DES-EDE3-CBC with PKCS#5 padding under key||iv; the result is malloc'd, NULL on failure */
static unsigned char *des3(const unsigned char *kiv, int enc, const unsigned char *in, int n, int *outl)
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    unsigned char *out = malloc(n + 16);
    int f = 0;
    if (!EVP_CipherInit_ex(c, EVP_des_ede3_cbc(), NULL, kiv, kiv + 24, enc)
        || !EVP_CipherUpdate(c, out, outl, in, n) || EVP_CipherFinal_ex(c, out + *outl, &f) <= 0) {
        free(out);
        out = NULL;
    }
    *outl += f;
    EVP_CIPHER_CTX_free(c);
    return out;
}

J(jlong, CCLAlgParamKDF, jniNewByIdentifier)(JNIEnv *e, jclass c, jstring jname, jbyteArray salt)
{
    char *n = str(e, jname);
    obj *o = NULL;
    if (!strcmp(n, "PBEWithMD5AndTripleDES")) {
        o = mk(KDFALG);
        keep(e, o, salt);
    }
    free(n);
    return H(o);
}

J(void, CCLAlgParamKDF, jniSetSalt)(JNIEnv *e, jclass c, jlong h, jbyteArray salt) { keep(e, O(h), salt); }

J(void, CCLAlgParamKDF, jniSetIterationCount)(JNIEnv *e, jclass c, jlong h, jint n) { O(h)->iter = n; }

J(jlong, CCLKDFCtx, jniNew)(JNIEnv *e, jclass c, jlong alg)
{
    if (O(alg)->len != 8) return 0;
    obj *o = mk(KDFCTX);
    memcpy(o->iv, O(alg)->buf, 8);
    o->iter = O(alg)->iter;
    return H(o);
}

J(void, CCLKDFCtx, jniDeriveKey)(JNIEnv *e, jclass c, jlong h, jcharArray pass)
{
    int n;
    char *p = pw(e, pass, &n);
    sunpbe(O(h)->iv, O(h)->iter, p, n, O(h)->key);
    OPENSSL_clear_free(p, n);
    O(h)->klen = 32;
}

static jbyteArray kdfcrypt(JNIEnv *e, jlong h, jbyteArray data, int enc)
{
    int n = alen(e, data), m = 0;
    unsigned char *in = bytes(e, data, 0, n), *out = in && O(h)->klen ? des3(O(h)->key, enc, in, n, &m) : NULL;
    jbyteArray r = arr(e, out, m);
    free(in);
    OPENSSL_clear_free(out, m);
    return r;
}

J(jbyteArray, CCLKDFCtx, jniEncrypt)(JNIEnv *e, jclass c, jlong h, jbyteArray d) { return kdfcrypt(e, h, d, 1); }
J(jbyteArray, CCLKDFCtx, jniDecrypt)(JNIEnv *e, jclass c, jlong h, jbyteArray d) { return kdfcrypt(e, h, d, 0); }

J(jbyteArray, CCLPrivateKey, jniWrapKey)(JNIEnv *e, jclass c, jlong h, jcharArray pass, jstring oid)
{
    int n, plen = 0, m = 0;
    char *p = pw(e, pass, &n), *o = str(e, oid);
    unsigned char salt[8], kiv[32], *plain = NULL, *enc = NULL;
    PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(O(h)->pkey);
    X509_SIG *sig = X509_SIG_new();
    X509_ALGOR *alg;
    ASN1_OCTET_STRING *digest;
    jbyteArray r = NULL;
    plen = p8 ? i2d_PKCS8_PRIV_KEY_INFO(p8, &plain) : 0;
    RAND_bytes(salt, 8);
    sunpbe(salt, SUNPBEITER, p, n, kiv);
    X509_SIG_getm(sig, &alg, &digest);
    if (plen > 0 && !strcmp(o, SUNPBE) && (enc = des3(kiv, 1, plain, plen, &m))
        && PKCS5_pbe_set0_algor(alg, OBJ_txt2nid(SUNPBE), SUNPBEITER, salt, 8)
        && ASN1_OCTET_STRING_set(digest, enc, m))
        r = DER(e, i2d_X509_SIG, sig);
    else thr(e, SX("InvalidKeyException"), "key wrapping failed");
    X509_SIG_free(sig);
    PKCS8_PRIV_KEY_INFO_free(p8);
    OPENSSL_clear_free(plain, plen);
    free(enc);
    OPENSSL_clear_free(p, n);
    free(o);
    return r;
}

J(jlong, CCLPrivateKey, jniUnwrapKey)(JNIEnv *e, jclass c, jbyteArray wrapped, jcharArray pass)
{
    int n, len = alen(e, wrapped), m = 0;
    unsigned char *b = bytes(e, wrapped, 0, len), kiv[32], *plain = NULL;
    const unsigned char *q = b;
    char *p = pw(e, pass, &n);
    X509_SIG *sig = b ? d2i_X509_SIG(NULL, &q, len) : NULL;
    const X509_ALGOR *alg = NULL;
    const ASN1_OCTET_STRING *digest = NULL;
    PBEPARAM *pp = NULL;
    EVP_PKEY *k = NULL;
    if (sig) X509_SIG_get0(sig, &alg, &digest);
    if (!alg || OBJ_obj2nid(alg->algorithm) != OBJ_txt2nid(SUNPBE))
        thr(e, SX("NoSuchAlgorithmException"), "unknown key protection");
    else if (!(pp = ASN1_TYPE_unpack_sequence(ASN1_ITEM_rptr(PBEPARAM), alg->parameter))
             || pp->salt->length != 8 || ASN1_INTEGER_get(pp->iter) > 5000000)
        thr(e, SX("UnrecoverableKeyException"), "invalid key protection parameters");
    else {
        sunpbe(pp->salt->data, ASN1_INTEGER_get(pp->iter), p, n, kiv);
        plain = des3(kiv, 0, digest->data, digest->length, &m);
        if (!plain || !(k = pkcs8(plain, m)))
            thr(e, SX("UnrecoverableKeyException"), "wrong password or damaged key");
    }
    PBEPARAM_free(pp);
    X509_SIG_free(sig);
    OPENSSL_clear_free(plain, m);
    OPENSSL_clear_free(p, n);
    free(b);
    return wrapkey(PRIVKEY, k);
}

/* ---- key store PSE, read from a PKCS#12 file in its place ----------------------------------- */

J(jlong, CCLKeyStorePSE, jniNewWithPSE)(JNIEnv *e, jclass c, jbyteArray data, jcharArray pass)
{
    int n, len = alen(e, data);
    unsigned char *b = bytes(e, data, 0, len);
    const unsigned char *q = b;
    char *p = pw(e, pass, &n);
    PKCS12 *p12 = b ? d2i_PKCS12(NULL, &q, len) : NULL;
    STACK_OF(X509) *ca = NULL;
    obj *o = NULL;
    if (p12 && !PKCS12_verify_mac(p12, p, n)) thr(e, SX("KeyStoreException"), "password incorrect");
    else if (p12 && (o = mk(PSE)) && PKCS12_parse(p12, p, &o->pkey, &o->cert, &ca) && o->cert) {
        o->chain = sk_X509_new_null();
        sk_X509_push(o->chain, X509_dup(o->cert));
        for (X509 *last = o->cert, *next = last; next; last = next) {
            next = NULL;
            for (int i = 0; X509_check_issued(last, last) != X509_V_OK && i < sk_X509_num(ca); i++)
                if (X509_check_issued(sk_X509_value(ca, i), last) == X509_V_OK) {
                    sk_X509_push(o->chain, next = sk_X509_delete(ca, i));
                    break;
                }
        }
        o->trusted = ca;
        ca = NULL;
    } else if (o) {
        Java_com_sap_commoncryptolib_provider_CCLObject_jniReleaseObject(e, NULL, H(o));
        o = NULL;
    }
    sk_X509_pop_free(ca, X509_free);
    PKCS12_free(p12);
    OPENSSL_clear_free(p, n);
    free(b);
    return H(o);
}

J(jstring, CCLKeyStorePSE, jniGetCreationDate)(JNIEnv *e, jclass c, jlong h)
{
    struct tm t;
    char b[32];
    ASN1_TIME_to_tm(X509_get0_notBefore(O(h)->cert), &t);
    strftime(b, sizeof b, "%Y%m%d%H%M%SZ", &t);
    return (*e)->NewStringUTF(e, b);
}

J(jlong, CCLKeyStorePSE, jniGetPrivateKey)(JNIEnv *e, jclass c, jlong h) { return sharekey(PRIVKEY, O(h)->pkey); }
J(jbyteArray, CCLKeyStorePSE, jniGetOwnCertificate)(JNIEnv *e, jclass c, jlong h) { return DER(e, i2d_X509, O(h)->cert); }
J(jlong, CCLKeyStorePSE, jniGetOwnCertificateChainCount)(JNIEnv *e, jclass c, jlong h) { return sk_X509_num(O(h)->chain); }
J(jlong, CCLKeyStorePSE, jniGetTrustedCertificatesCount)(JNIEnv *e, jclass c, jlong h) { return sk_X509_num(O(h)->trusted); }

J(jbyteArray, CCLKeyStorePSE, jniGetOwnCertificateChain)(JNIEnv *e, jclass c, jlong h, jlong i)
{
    return DER(e, i2d_X509, sk_X509_value(O(h)->chain, (int)i));
}

J(jbyteArray, CCLKeyStorePSE, jniGetTrustedCertificate)(JNIEnv *e, jclass c, jlong h, jlong i)
{
    return DER(e, i2d_X509, sk_X509_value(O(h)->trusted, (int)i));
}

/* ---- TLS PRF -------------------------------------------------------------------------------- */

J(jbyteArray, CCLPseudoRandomKeyGenerator, jniGetTlsPrfBytes)(JNIEnv *e, jclass c, jstring jhash,
    jbyteArray secret, jbyteArray label, jbyteArray seed1, jbyteArray seed2, jint len)
{
    char *hash = str(e, jhash);
    jbyteArray in[] = { secret, label, seed1, seed2 };
    unsigned char *b[4], *out = malloc(len + 1);
    OSSL_PARAM p[6], *pp = p;
    EVP_KDF *kdf = EVP_KDF_fetch(NULL, "TLS1-PRF", NULL);
    EVP_KDF_CTX *kc = EVP_KDF_CTX_new(kdf);
    jbyteArray r = NULL;
    *pp++ = OSSL_PARAM_construct_utf8_string(OSSL_KDF_PARAM_DIGEST, strcmp(hash, "NONE") ? hash : "MD5-SHA1", 0);
    for (int i = 0; i < 4; i++) {
        b[i] = bytes(e, in[i], 0, alen(e, in[i]));
        if (in[i] && alen(e, in[i]))
            *pp++ = OSSL_PARAM_construct_octet_string(i ? OSSL_KDF_PARAM_SEED : OSSL_KDF_PARAM_SECRET, b[i], alen(e, in[i]));
    }
    *pp = OSSL_PARAM_construct_end();
    if (EVP_KDF_derive(kc, out, len, p) > 0) r = arr(e, out, len);
    else thr(e, "java/lang/IllegalStateException", "TLS PRF failed");
    for (int i = 0; i < 4; i++) OPENSSL_clear_free(b[i], alen(e, in[i]));
    OPENSSL_clear_free(out, len);
    EVP_KDF_CTX_free(kc);
    EVP_KDF_free(kdf);
    free(hash);
    return r;
}
