/*
 * Compares the provider's message digests and HMACs with the JDK's, fed by byte arrays, direct
 * buffers and buffer slices. It also checks that SecureRandom gives fresh output and seeds of the
 * right length, and that generated AES and DESede keys have the right size and are accepted by
 * SunJCE.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class DigestMacRandomTest {
    static final byte[] MSG = "The quick brown fox jumps over the lazy dog".getBytes();

    @ParameterizedTest
    @ValueSource(strings = {"MD5", "SHA", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"})
    void digestEqualsJdk(String alg) throws Exception {
        MessageDigest ours = MessageDigest.getInstance(alg, TestProvider.get());
        MessageDigest jdk = MessageDigest.getInstance(alg, "SUN");
        assertArrayEquals(jdk.digest(MSG), ours.digest(MSG));
        assertEquals(jdk.getDigestLength(), ours.getDigestLength());
        ByteBuffer direct = ByteBuffer.allocateDirect(MSG.length).put(MSG).flip();
        ours.update(direct);
        // slice(4, 10) covers bytes 4 to 13, the same as jdk.update(MSG, 4, 10); heap and direct
        // buffer paths are both used.
        ours.update(ByteBuffer.wrap(MSG).slice(4, 10));
        jdk.update(MSG);
        jdk.update(MSG, 4, 10);
        assertArrayEquals(jdk.digest(), ours.digest());
        // After a digest the engine is reset, so digesting with no input must equal the JDK's
        // digest of an empty array.
        assertArrayEquals(jdk.digest(new byte[0]), ours.digest());
    }

    @ParameterizedTest
    @ValueSource(strings = {"HmacMD5", "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512"})
    void hmacEqualsJdkAndKeepsItsKey(String alg) throws Exception {
        // A 20-byte key, which is shorter than every HMAC block size.
        SecretKey key = new SecretKeySpec("a key of some length".getBytes(), alg);
        Mac ours = Mac.getInstance(alg, TestProvider.get());
        Mac jdk = Mac.getInstance(alg, "SunJCE");
        ours.init(key);
        jdk.init(key);
        assertArrayEquals(jdk.doFinal(MSG), ours.doFinal(MSG));
        // After doFinal the Mac keeps its key, so the second message needs no new init.
        ours.update(ByteBuffer.allocateDirect(MSG.length).put(MSG).flip());
        assertArrayEquals(jdk.doFinal(MSG), ours.doFinal());
        assertEquals(jdk.getMacLength(), ours.getMacLength());
    }

    @Test
    void secureRandomGivesFreshBytesAndTakesSeed() throws Exception {
        for (String alg : new String[] {"DEFAULT", "AES256DRGB"}) {
            SecureRandom r = SecureRandom.getInstance(alg, TestProvider.get());
            byte[] a = new byte[32], b = new byte[32];
            r.nextBytes(a);
            // Seeding midway must not lead the next 32 bytes to repeat the first 32.
            r.setSeed(new byte[] {1, 2, 3});
            r.nextBytes(b);
            assertFalse(java.util.Arrays.equals(a, b));
            assertEquals(16, r.generateSeed(16).length);
        }
    }

    @ParameterizedTest
    @CsvSource({"AES,128,16,AES/ECB/NoPadding", "AES,192,24,AES/ECB/NoPadding", "AES,256,32,AES/ECB/NoPadding",
                "DESede,112,24,DESede/ECB/NoPadding", "TripleDES,168,24,DESede/ECB/NoPadding"})
    void keyGeneratorGivesKeysTheJdkTakes(String alg, int bits, int bytes, String cipher) throws Exception {
        KeyGenerator g = KeyGenerator.getInstance(alg, TestProvider.get());
        g.init(bits);
        SecretKey key = g.generateKey();
        assertEquals(bytes, key.getEncoded().length);
        Cipher.getInstance(cipher, "SunJCE").init(Cipher.ENCRYPT_MODE, key);
        // Eight more bits (for example 136 for AES-128 or 120 for DESede-112) is not a supported
        // size and must be refused.
        assertThrows(InvalidParameterException.class, () -> g.init(bits + 8));
    }
}
