/*
 * Checks the provider's block ciphers against SunJCE: ciphertext must match byte for byte and must
 * decrypt back. It covers AES, DES and DESede in ECB and CBC with and without padding, AES-GCM
 * with AAD and a tampered tag, an IV the cipher makes itself, direct ByteBuffers, and the failures
 * for bad keys, bad padding and partial blocks.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.util.Arrays;
import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CipherTest {
    /**
     * 48 bytes, a multiple of both 16 and 8, so the NoPadding modes accept it whole.
     */
    static final byte[] DATA = "forty-eight bytes of plain text for the ciphers!".getBytes();

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Repeatable bytes 3, 10, 17, … (7i+3, wrapping at 256), so keys and IVs are fixed from
        // run to run.
        for (int i = 0; i < n; i++) b[i] = (byte) (7 * i + 3);
        return b;
    }

    @ParameterizedTest
    @CsvSource({"AES,16,16", "AES,24,16", "AES,32,16", "DES,8,8", "DESede,24,8"})
    void ciphertextEqualsJdkAndDecryptsBack(String alg, int keyLen, int block) throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(keyLen), alg);
        for (String mode : new String[] {"ECB/NoPadding", "ECB/PKCS5Padding", "CBC/NoPadding", "CBC/PKCS5Padding"}) {
            Cipher ours = Cipher.getInstance(alg + "/" + mode, TestProvider.get());
            Cipher jdk = Cipher.getInstance(alg + "/" + mode, "SunJCE");
            // ECB takes no IV, so null is passed for it.
            IvParameterSpec iv = mode.startsWith("CBC") ? new IvParameterSpec(bytes(block)) : null;
            ours.init(Cipher.ENCRYPT_MODE, key, iv);
            jdk.init(Cipher.ENCRYPT_MODE, key, iv);
            // The padded modes get 45 bytes, which is no block multiple; PKCS5 fills them to 48
            // for both 16- and 8-byte blocks.
            byte[] in = mode.endsWith("NoPadding") ? DATA : Arrays.copyOf(DATA, 45);
            // Splitting at 20 leaves 4 bytes of a partial block (20 mod 16 and 20 mod 8 are both
            // 4), which the cipher must carry over into doFinal.
            byte[] first = ours.update(in, 0, 20);
            byte[] rest = ours.doFinal(in, 20, in.length - 20);
            byte[] ct = jdk.doFinal(in);
            assertArrayEquals(ct, concat(first, rest), mode);
            // The same key and IV decrypt SunJCE's ciphertext, which already equals the
            // provider's.
            ours.init(Cipher.DECRYPT_MODE, key, iv);
            assertArrayEquals(in, ours.doFinal(ct), mode);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void gcmWithAadBothWaysAndTamperedTag() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(16), "AES");
        // A 128-bit tag and a 12-byte IV.
        GCMParameterSpec spec = new GCMParameterSpec(128, bytes(12));
        Cipher ours = Cipher.getInstance("AES/GCM/NoPadding", TestProvider.get());
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        ours.init(Cipher.ENCRYPT_MODE, key, spec);
        jdk.init(Cipher.ENCRYPT_MODE, key, spec);
        ours.updateAAD(bytes(5));
        jdk.updateAAD(bytes(5));
        byte[] ct = ours.doFinal(DATA);
        assertArrayEquals(jdk.doFinal(DATA), ct);
        // SunJCE decrypts the provider's output as a cross-check, and the provider then decrypts
        // it too.
        jdk.init(Cipher.DECRYPT_MODE, key, spec);
        jdk.updateAAD(bytes(5));
        assertArrayEquals(DATA, jdk.doFinal(ct));
        ours.init(Cipher.DECRYPT_MODE, key, spec);
        ours.updateAAD(bytes(5));
        assertArrayEquals(DATA, ours.doFinal(ct));
        // The tag sits at the end of GCM output, so flipping the last bit corrupts it.
        ct[ct.length - 1] ^= 1;
        // doFinal returned the cipher to its state just after init, so the AAD has to be supplied
        // again.
        ours.updateAAD(bytes(5));
        assertThrows(AEADBadTagException.class, () -> ours.doFinal(ct));
    }

    @Test
    void freshIvWithoutParametersIsReturned() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(16), "AES");
        Cipher ours = Cipher.getInstance("AES/CBC/PKCS5Padding", TestProvider.get());
        // With no IV given for encryption, the cipher must make a 16-byte IV; getParameters passes
        // it on to SunJCE.
        ours.init(Cipher.ENCRYPT_MODE, key);
        assertEquals(16, ours.getIV().length);
        byte[] ct = ours.doFinal(DATA);
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, key, ours.getParameters());
        assertArrayEquals(DATA, jdk.doFinal(ct));
        // The test expects CBC decryption without an IV to be refused with InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> ours.init(Cipher.DECRYPT_MODE, key));
    }

    @Test
    void directByteBuffers() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(32), "AES");
        IvParameterSpec iv = new IvParameterSpec(bytes(16));
        Cipher ours = Cipher.getInstance("AES/CBC/PKCS5Padding", TestProvider.get());
        ours.init(Cipher.ENCRYPT_MODE, key, iv);
        ByteBuffer in = ByteBuffer.allocateDirect(DATA.length).put(DATA).flip();
        // Room for the 64 bytes that 48 input bytes pad to.
        ByteBuffer out = ByteBuffer.allocateDirect(ours.getOutputSize(DATA.length));
        ours.update(in, out);
        // update used up all the input, so doFinal only writes the padding block.
        ours.doFinal(in, out);
        out.flip();
        byte[] ct = new byte[out.remaining()];
        out.get(ct);
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key, iv);
        assertArrayEquals(jdk.doFinal(DATA), ct);
    }

    @Test
    void wrongKeyLengthBadPaddingAndPartialBlockFail() throws Exception {
        Cipher ours = Cipher.getInstance("AES/ECB/PKCS5Padding", TestProvider.get());
        // 20 bytes is not a valid AES key length.
        assertThrows(InvalidKeyException.class, () -> ours.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(20), "AES")));
        SecretKeySpec key = new SecretKeySpec(bytes(16), "AES");
        Cipher raw = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
        raw.init(Cipher.ENCRYPT_MODE, key);
        // The last plaintext byte is 7·31+3 = 220, not a valid PKCS5 pad, so decrypting this with
        // padding must give BadPaddingException.
        byte[] unpadded = raw.doFinal(bytes(32));
        ours.init(Cipher.DECRYPT_MODE, key);
        assertThrows(BadPaddingException.class, () -> ours.doFinal(unpadded));
        // 20 bytes is not a multiple of 16, whether for padded decryption or for unpadded
        // encryption.
        assertThrows(IllegalBlockSizeException.class, () -> ours.doFinal(bytes(20)));
        Cipher noPad = Cipher.getInstance("AES/ECB/NoPadding", TestProvider.get());
        noPad.init(Cipher.ENCRYPT_MODE, key);
        assertThrows(IllegalBlockSizeException.class, () -> noPad.doFinal(bytes(20)));
    }
}
