/*
 * Cross-checks the provider's RSA signatures, cipher, key wrapping and key factory against the
 * JDK's SunRsaSign and SunJCE, in both directions. keys runs once before all tests and fills two
 * shared pairs: ours from the provider's generator at its default size, and jdks, a 1024-bit pair
 * from SunRsaSign. Each test produces data on one side and consumes it on the other. A mismatch in
 * padding, encoding or key format therefore shows up as a failed verify, a wrong plaintext or
 * unequal encodings.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RsaTest {
    /**
     * Built with the platform default charset, but both sides of every check see the same bytes.
     */
    static final byte[] MSG = "a message to sign".getBytes();
    static KeyPair ours, jdks;

    @BeforeAll
    static void keys() throws Exception {
        // No initialize call, so the key size is whatever the provider's generator defaults to.
        ours = KeyPairGenerator.getInstance("RSA", TestProvider.get()).generateKeyPair();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(1024);
        jdks = g.generateKeyPair();
    }

    @ParameterizedTest
    @ValueSource(strings = {"NONEwithRSA", "SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"})
    void signaturesInteroperateWithJdk(String alg) throws Exception {
        // The JDK serves NONEwithRSA from SunJCE and the hashed variants from SunRsaSign.
        String jdkProvider = alg.startsWith("NONE") ? "SunJCE" : "SunRsaSign";
        Signature s = Signature.getInstance(alg, TestProvider.get());
        s.initSign(ours.getPrivate());
        s.update(MSG);
        byte[] sig = s.sign();
        // Signing again with the same key and message must give identical bytes, which also shows
        // that sign left the object ready for reuse.
        s.update(MSG);
        assertArrayEquals(sig, s.sign());
        Signature v = Signature.getInstance(alg, jdkProvider);
        v.initVerify(ours.getPublic());
        v.update(MSG);
        assertTrue(v.verify(sig));

        // Roles swap: the JDK signs with its own pair and the provider's object, reinitialized
        // from signing to verifying, checks the result.
        v.initSign(jdks.getPrivate());
        v.update(MSG);
        byte[] jdkSig = v.sign();
        s.initVerify(jdks.getPublic());
        s.update(MSG);
        assertTrue(s.verify(jdkSig));
        // A second verify of the same data must also pass, so verify resets the object.
        s.update(MSG);
        assertTrue(s.verify(jdkSig));
        // Flipping one bit must make verify return false rather than throw.
        jdkSig[10] ^= 1;
        s.update(MSG);
        assertFalse(s.verify(jdkSig));
    }

    @Test
    void encryptionInteroperatesWithJdkAndWrongKeyFails() throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", TestProvider.get());
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        c.init(Cipher.ENCRYPT_MODE, ours.getPublic());
        jdk.init(Cipher.DECRYPT_MODE, ours.getPrivate());
        // The provider encrypts and SunJCE decrypts with the matching private key.
        assertArrayEquals(MSG, jdk.doFinal(c.doFinal(MSG)));
        jdk.init(Cipher.ENCRYPT_MODE, jdks.getPublic());
        byte[] ct = jdk.doFinal(MSG);
        c.init(Cipher.DECRYPT_MODE, jdks.getPrivate());
        assertArrayEquals(MSG, c.doFinal(ct));
        // Decrypting the JDK's ciphertext with the other pair's private key must fail with
        // BadPaddingException.
        c.init(Cipher.DECRYPT_MODE, ours.getPrivate());
        assertThrows(BadPaddingException.class, () -> c.doFinal(ct));
    }

    @Test
    void unwrappedAesKeyDecryptsWhatTheOriginalEncrypted() throws Exception {
        // A 16-byte key, so AES-128.
        SecretKeySpec aes = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", TestProvider.get());
        rsa.init(Cipher.WRAP_MODE, ours.getPublic());
        byte[] wrapped = rsa.wrap(aes);
        rsa.init(Cipher.UNWRAP_MODE, ours.getPrivate());
        // The unwrapped key comes from the provider and is used only through the provider's AES
        // cipher. Decrypting SunJCE's ciphertext correctly shows that it holds the same key bytes.
        Key unwrapped = rsa.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        Cipher enc = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        enc.init(Cipher.ENCRYPT_MODE, aes);
        byte[] ct = enc.doFinal(MSG);
        Cipher dec = Cipher.getInstance("AES/ECB/PKCS5Padding", TestProvider.get());
        dec.init(Cipher.DECRYPT_MODE, unwrapped);
        assertArrayEquals(MSG, dec.doFinal(ct));
        rsa.init(Cipher.WRAP_MODE, ours.getPublic());
        // The unwrapped key is wrapped again and opened with plain RSA decryption in SunJCE, so
        // its encoding must equal the original 16 bytes.
        byte[] rewrapped = rsa.wrap(unwrapped);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, ours.getPrivate());
        assertArrayEquals(aes.getEncoded(), jdk.doFinal(rewrapped));
    }

    @Test
    void keyFactoryRoundTrips() throws Exception {
        KeyFactory f = KeyFactory.getInstance("RSA", TestProvider.get());
        KeyFactory jdk = KeyFactory.getInstance("RSA", "SunRsaSign");
        RSAPublicKeySpec pub = f.getKeySpec(ours.getPublic(), RSAPublicKeySpec.class);
        assertArrayEquals(ours.getPublic().getEncoded(), f.generatePublic(pub).getEncoded());
        // A SunRsaSign public key imported through its X.509 encoding must re-encode to the same
        // bytes.
        assertArrayEquals(jdks.getPublic().getEncoded(),
            f.generatePublic(new X509EncodedKeySpec(jdks.getPublic().getEncoded())).getEncoded());
        RSAPrivateCrtKeySpec crt = f.getKeySpec(ours.getPrivate(), RSAPrivateCrtKeySpec.class);
        // CRT spec, then provider key, then PKCS#8 spec, then JDK key must equal the JDK key built
        // straight from the CRT spec.
        assertEquals(jdk.generatePrivate(crt), jdk.generatePrivate(
            f.getKeySpec(f.generatePrivate(crt), PKCS8EncodedKeySpec.class)));
        // translateKey must accept a foreign private key and keep it intact through PKCS#8.
        assertEquals(jdks.getPrivate(), jdk.generatePrivate(
            f.getKeySpec(f.translateKey(jdks.getPrivate()), PKCS8EncodedKeySpec.class)));
        // getKeySpec on a JDK key without translating it first must give the same prime p as the
        // JDK does.
        assertEquals(jdk.getKeySpec(jdks.getPrivate(), RSAPrivateCrtKeySpec.class).getPrimeP(),
            f.getKeySpec(jdks.getPrivate(), RSAPrivateCrtKeySpec.class).getPrimeP());
    }
}
