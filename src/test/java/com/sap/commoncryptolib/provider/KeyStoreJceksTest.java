/*
 * Loads an EC key pair, its chain and a trusted certificate from a PKCS12 test resource. These are
 * written to JCEKS by one of SunJCE and the provider and read back by the other, with the pairing
 * checked in each direction. A secret AES key rides along with them. The last test checks both
 * wrong-password cases.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStoreJceksTest {
    /**
     * The store password guards the whole file; the key password protects each key entry.
     */
    static final char[] STORE = "storepw".toCharArray(), KEY = "keypw".toCharArray();
    static final SecretKeySpec AES = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
    static PrivateKey privateKey;
    static Certificate[] chain;
    static Certificate trusted;

    @BeforeAll
    static void entries() throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = KeyStoreJceksTest.class.getResourceAsStream("/pse.p12")) {
            p12.load(in, "secret".toCharArray());
        }
        privateKey = (PrivateKey) p12.getKey("own", "secret".toCharArray());
        chain = p12.getCertificateChain("own");
        trusted = p12.getCertificate("other");
    }

    static byte[] write(KeyStore ks) throws Exception {
        // load(null, null) makes an empty store before entries are added.
        ks.load(null, null);
        // Written as "Own" but looked up as "own", so both implementations must treat aliases
        // case-insensitively.
        ks.setKeyEntry("Own", privateKey, KEY, chain);
        ks.setCertificateEntry("other", trusted);
        // A secret key entry takes no certificate chain.
        ks.setKeyEntry("aes", AES, KEY, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, STORE);
        return out.toByteArray();
    }

    static KeyStore read(byte[] data, Object provider, char[] password) throws Exception {
        KeyStore ks = provider instanceof Provider ? KeyStore.getInstance("JCEKS", (Provider) provider)
                                                   : KeyStore.getInstance("JCEKS", (String) provider);
        ks.load(new ByteArrayInputStream(data), password);
        return ks;
    }

    @Test
    void readsWhatTheJdkWrote() throws Exception {
        KeyStore ks = read(write(KeyStore.getInstance("JCEKS", "SunJCE")), TestProvider.get(), STORE);
        // Three entries: the private key, the trusted certificate and the AES key.
        assertEquals(3, ks.size());
        assertTrue(ks.isKeyEntry("own") && ks.isCertificateEntry("other"));
        assertEquals(trusted, ks.getCertificate("other"));
        assertArrayEquals(chain, ks.getCertificateChain("own"));
        // SHA256withECDSA, because the resource's key is EC; the key read back must sign, and the
        // first certificate in the chain must verify it.
        Signature s = Signature.getInstance("SHA256withECDSA", TestProvider.get());
        s.initSign((PrivateKey) ks.getKey("own", KEY));
        s.update(new byte[] {4, 5, 6});
        byte[] sig = s.sign();
        s.initVerify(chain[0].getPublicKey());
        s.update(new byte[] {4, 5, 6});
        assertTrue(s.verify(sig));
        assertArrayEquals(AES.getEncoded(), ks.getKey("aes", KEY).getEncoded());
    }

    @Test
    void theJdkReadsWhatWasWrittenHere() throws Exception {
        KeyStore ks = read(write(KeyStore.getInstance("JCEKS", TestProvider.get())), "SunJCE", STORE);
        assertEquals(3, ks.size());
        assertEquals(trusted, ks.getCertificate("other"));
        assertArrayEquals(chain, ks.getCertificateChain("own"));
        assertArrayEquals(privateKey.getEncoded(), ks.getKey("own", KEY).getEncoded());
        Key aes = ks.getKey("aes", KEY);
        assertArrayEquals(AES.getEncoded(), aes.getEncoded());
        assertEquals("AES", aes.getAlgorithm());
    }

    @Test
    void wrongPasswordsFail() throws Exception {
        byte[] data = write(KeyStore.getInstance("JCEKS", "SunJCE"));
        // A wrong store password must give an IOException caused by UnrecoverableKeyException.
        IOException e = assertThrows(IOException.class, () -> read(data, TestProvider.get(), "wrong".toCharArray()));
        assertTrue(e.getCause() instanceof UnrecoverableKeyException);
        KeyStore ks = read(data, TestProvider.get(), STORE);
        // With the right store password, a wrong key password must still fail for each key entry.
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("own", "wrong".toCharArray()));
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("aes", "wrong".toCharArray()));
    }
}
