/*
 * Checks the provider's "PSE" key store against the pse.p12 resource. A load with the right
 * password must expose one key entry with a two-certificate chain and two trusted certificates, in
 * a fixed alias order. The entry's private key must sign data that the JDK's SunEC verifies with
 * the entry's own certificate. A wrong password must make the load fail. Both tests go through
 * load, which takes the provider from TestProvider, so the provider is registered before any key
 * store is created.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** pse.p12: key "CN=Own-Key" issued by "CN=Test-CA", trusted "CN=Test-CA" and "CN=Other-Root". */
class KeyStorePseTest {
    /**
     * Opens the resource from the classpath root and closes the stream once load returns; a wrong
     * password surfaces as the failure checked in wrongPasswordFailsTheLoad.
     */
    static KeyStore load(String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PSE", TestProvider.get());
        try (InputStream in = KeyStorePseTest.class.getResourceAsStream("/pse.p12")) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    @Test
    void loadsKeyEntryChainAndTrustedCertificates() throws Exception {
        KeyStore ks = load("secret");
        assertEquals(3, ks.size());
        assertTrue(ks.isKeyEntry("CN=Own-Key"));
        assertTrue(ks.isCertificateEntry("CN=Other-Root"));
        // The comparison is between lists, so the order counts: the key entry must come before the
        // two trusted certificates.
        assertEquals(Collections.list(ks.aliases()), java.util.List.of("CN=Own-Key", "CN=Test-CA", "CN=Other-Root"));
        Certificate[] chain = ks.getCertificateChain("CN=Own-Key");
        assertEquals(2, chain.length);
        // The issuer in the chain is the same certificate as the trusted entry, which
        // getCertificateAlias then maps back to its alias.
        assertEquals(ks.getCertificate("CN=Test-CA"), chain[1]);
        assertEquals("CN=Test-CA", ks.getCertificateAlias(chain[1]));
        X509Certificate own = (X509Certificate) ks.getCertificate("CN=Own-Key");
        assertEquals(own.getNotBefore(), ks.getCreationDate("CN=Own-Key"));

        Signature s = Signature.getInstance("SHA256withECDSA", TestProvider.get());
        // The key is fetched with a null password after the store was loaded with the right one.
        s.initSign((PrivateKey) ks.getKey("CN=Own-Key", null));
        s.update(new byte[] {1, 2, 3});
        byte[] sig = s.sign();
        Signature v = Signature.getInstance("SHA256withECDSA", "SunEC");
        v.initVerify(own.getPublicKey());
        v.update(new byte[] {1, 2, 3});
        assertTrue(v.verify(sig));
        // Deleting an entry must throw, so this store does not support removal.
        assertThrows(java.security.KeyStoreException.class, () -> ks.deleteEntry("CN=Own-Key"));
    }

    @Test
    void wrongPasswordFailsTheLoad() {
        IOException e = assertThrows(IOException.class, () -> load("wrong"));
        assertTrue(e.getCause() instanceof UnrecoverableKeyException);
    }
}
