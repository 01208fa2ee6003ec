/*
 * Compares the provider's TLS key generators with SunJCE's byte for byte, using the JDK-internal
 * TLS parameter specs. generate runs either provider's KeyGenerator and flattens the result to
 * bytes, so each comparison is a plain array check. generatorsGiveTheJdksBytes chains master
 * secret, key material and PRF through the same inputs for TLS 1.2 with SHA-256 and SHA-384, and
 * for TLS 1.0 under the SunTls names. rsaPremasterSecret checks length, version prefix,
 * randomness, a supplied secret and the rejection of a foreign spec.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidAlgorithmParameterException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import sun.security.internal.spec.TlsKeyMaterialParameterSpec;
import sun.security.internal.spec.TlsKeyMaterialSpec;
import sun.security.internal.spec.TlsMasterSecretParameterSpec;
import sun.security.internal.spec.TlsPrfParameterSpec;
import sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

class TlsTest {
    /**
     * Deterministic filler: byte i is seed*i+1 cut to a byte, so seed 3 gives 1, 4, 7, 10 and so
     * on. Different seeds keep the secret and the two randoms apart.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (seed * i + 1);
        return b;
    }

    static byte[] generate(String name, java.security.spec.AlgorithmParameterSpec spec, boolean ours) throws Exception {
        KeyGenerator g = ours ? KeyGenerator.getInstance(name, TestProvider.get()) : KeyGenerator.getInstance(name, "SunJCE");
        g.init(spec);
        SecretKey k = g.generateKey();
        // Master secret and PRF results are ordinary keys, and only key material has to be
        // flattened.
        if (!(k instanceof TlsKeyMaterialSpec)) return k.getEncoded();
        TlsKeyMaterialSpec m = (TlsKeyMaterialSpec) k;
        byte[] r = new byte[0];
        // A fixed order is used: MAC keys, then cipher keys, then IVs. Missing parts are skipped,
        // so both providers' output is laid out alike before comparing.
        for (SecretKey s : new SecretKey[] {m.getClientMacKey(), m.getServerMacKey(), m.getClientCipherKey(), m.getServerCipherKey()})
            r = s == null ? r : CipherTest.concat(r, s.getEncoded());
        for (IvParameterSpec iv : new IvParameterSpec[] {m.getClientIv(), m.getServerIv()})
            r = iv == null ? r : CipherTest.concat(r, iv.getIV());
        return r;
    }

    @ParameterizedTest
    @CsvSource({"3,SHA-256,32,64,SunTls12", "3,SHA-384,48,128,SunTls12", "1,NONE,0,0,SunTls"})
    void generatorsGiveTheJdksBytes(int minor, String hash, int hashLen, int block, String prefix) throws Exception {
        SecretKey pre = new SecretKeySpec(bytes(48, 3), "TlsRsaPremasterSecret");
        byte[] cr = bytes(32, 5), sr = bytes(32, 7);
        TlsMasterSecretParameterSpec ms = new TlsMasterSecretParameterSpec(pre, 3, minor, cr, sr, hash, hashLen, block);
        // The provider's master secret becomes the input for both later steps, so those steps are
        // compared only if it already matched SunJCE's.
        byte[] master = generate(prefix + "MasterSecret", ms, true);
        assertArrayEquals(generate(prefix + "MasterSecret", ms, false), master);

        SecretKey mk = new SecretKeySpec(master, "TlsMasterSecret");
        // AES with a 16-byte key. TLS 1.2 asks for a 4-byte IV and no MAC key, and TLS 1.0 for a
        // 16-byte IV and 20-byte MAC keys.
        TlsKeyMaterialParameterSpec km = new TlsKeyMaterialParameterSpec(mk, 3, minor, cr, sr, "AES", 16, 0,
            minor == 3 ? 4 : 16, minor == 3 ? 0 : 20, hash, hashLen, block);
        assertArrayEquals(generate(prefix + "KeyMaterial", km, false), generate(prefix + "KeyMaterial", km, true));

        // Asks for 12 bytes of output under the label "client finished".
        TlsPrfParameterSpec prf = new TlsPrfParameterSpec(mk, "client finished", bytes(32, 9), 12, hash, hashLen, block);
        assertArrayEquals(generate(prefix + "Prf", prf, false), generate(prefix + "Prf", prf, true));
    }

    @Test
    void rsaPremasterSecret() throws Exception {
        KeyGenerator g = KeyGenerator.getInstance("SunTls12RsaPremasterSecret", TestProvider.get());
        // Client and server version 0x0303, which is major 3, minor 3.
        g.init(new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0303));
        byte[] a = g.generateKey().getEncoded(), b = g.generateKey().getEncoded();
        assertEquals(48, a.length);
        // The secret starts with the client version bytes, and the rest differs between calls, so
        // two keys are never equal.
        assertArrayEquals(new byte[] {3, 3}, java.util.Arrays.copyOf(a, 2));
        assertFalse(java.util.Arrays.equals(a, b));
        byte[] given = bytes(48, 11);
        // When bytes are supplied, the generator must return them unchanged.
        g.init(new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0303, given));
        assertArrayEquals(given, g.generateKey().getEncoded());
        // A spec of any other type must be refused at init.
        assertThrows(InvalidAlgorithmParameterException.class, () -> g.init(new IvParameterSpec(given)));
    }
}
