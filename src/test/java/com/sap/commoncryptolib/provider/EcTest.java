/*
 * Checks the provider's EC support against SunEC, using one key pair from each. Signatures and
 * ECDH secrets must cross over in both directions. Curve lookup by several names, by size and by
 * spec must give specs equal to SunEC's, parameter encodings must match byte for byte, and keys
 * must survive the key factory both ways.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.KeyAgreement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EcTest {
    static final byte[] MSG = "an EC message".getBytes();
    static KeyPair ours, jdks;

    @BeforeAll
    static void keys() throws Exception {
        // Not initialised, so the provider's default curve is used.
        ours = KeyPairGenerator.getInstance("EC", TestProvider.get()).generateKeyPair();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        jdks = g.generateKeyPair();
    }

    @ParameterizedTest
    @ValueSource(strings = {"NONEwithECDSA", "SHA1withECDSA", "SHA224withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA"})
    void signaturesInteroperateWithSunEc(String alg) throws Exception {
        // NONEwithECDSA signs its input raw; the 13-byte message is padded with zeros to 32 bytes.
        byte[] msg = alg.startsWith("NONE") ? java.util.Arrays.copyOf(MSG, 32) : MSG;
        Signature s = Signature.getInstance(alg, TestProvider.get());
        s.initSign(ours.getPrivate());
        s.update(msg);
        Signature v = Signature.getInstance(alg, "SunEC");
        v.initVerify(ours.getPublic());
        v.update(msg);
        assertTrue(v.verify(s.sign()));
        v.initSign(jdks.getPrivate());
        v.update(msg);
        byte[] sig = v.sign();
        s.initVerify(jdks.getPublic());
        s.update(msg);
        assertTrue(s.verify(sig));
        // verify resets the Signature, so this checks a message that is missing its first byte,
        // and it must fail.
        s.update(msg, 1, msg.length - 1);
        assertFalse(s.verify(sig));
    }

    @Test
    void ecdhSecretEqualsSunEcs() throws Exception {
        KeyAgreement a = KeyAgreement.getInstance("ECDH", TestProvider.get());
        a.init(ours.getPrivate());
        assertThrows(IllegalStateException.class, a::generateSecret);
        a.doPhase(jdks.getPublic(), true);
        KeyAgreement b = KeyAgreement.getInstance("ECDH", "SunEC");
        b.init(jdks.getPrivate());
        b.doPhase(ours.getPublic(), true);
        assertArrayEquals(b.generateSecret(), a.generateSecret());
    }

    @Test
    void curvesByEveryNameAndSunEcSpecs() throws Exception {
        ECParameterSpec sun = ((ECPublicKey) jdks.getPublic()).getParams();
        // The short name, the NIST name, the SEC name and the OID must all give a spec equal to
        // SunEC's; SupportedCurveSpec.equals compares by value, which makes this possible.
        for (String name : new String[] {"P-256", "NIST P-256", "secp256r1", "1.2.840.10045.3.1.7"})
            assertEquals(SupportedCurves.getSpec(new ECGenParameterSpec(name)), sun, name);
        // Looking up by field size 256 and by SunEC's spec must give the very same object.
        assertSame(SupportedCurves.getSpec(256), SupportedCurves.getSpec(sun));
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", TestProvider.get());
        g.initialize(sun);
        assertEquals(((ECPublicKey) g.generateKeyPair().getPublic()).getParams(), sun);
        // An unknown curve name must be refused.
        assertThrows(InvalidAlgorithmParameterException.class, () -> g.initialize(new ECGenParameterSpec("P-999")));
    }

    @Test
    void algorithmParametersEncodeAsSunEc() throws Exception {
        AlgorithmParameters sun = AlgorithmParameters.getInstance("EC", "SunEC");
        sun.init(new ECGenParameterSpec("secp384r1"));
        AlgorithmParameters p = AlgorithmParameters.getInstance("EC", TestProvider.get());
        p.init(new ECGenParameterSpec("P-384"));
        // The named-curve encoding must match SunEC's byte for byte.
        assertArrayEquals(sun.getEncoded(), p.getEncoded());
        p = AlgorithmParameters.getInstance("EC", TestProvider.get());
        p.init(sun.getEncoded());
        assertEquals(p.getParameterSpec(ECParameterSpec.class), sun.getParameterSpec(ECParameterSpec.class));
        assertEquals(sun.getParameterSpec(ECGenParameterSpec.class).getName(),
                     p.getParameterSpec(ECGenParameterSpec.class).getName());
    }

    @Test
    void keyFactoryRoundTrips() throws Exception {
        KeyFactory f = KeyFactory.getInstance("EC", TestProvider.get());
        KeyFactory sun = KeyFactory.getInstance("EC", "SunEC");
        ECPublicKeySpec pub = f.getKeySpec(jdks.getPublic(), ECPublicKeySpec.class);
        // A public spec taken from SunEC's key must rebuild the same X.509 encoding.
        assertArrayEquals(jdks.getPublic().getEncoded(), f.generatePublic(pub).getEncoded());
        ECPrivateKeySpec priv = f.getKeySpec(jdks.getPrivate(), ECPrivateKeySpec.class);
        assertEquals(sun.getKeySpec(jdks.getPrivate(), ECPrivateKeySpec.class).getS(), priv.getS());
        // The private scalar goes to the provider's PKCS#8 encoding and back through SunEC
        // unchanged.
        PKCS8EncodedKeySpec p8 = f.getKeySpec(f.generatePrivate(priv), PKCS8EncodedKeySpec.class);
        assertEquals(priv.getS(), sun.getKeySpec(sun.generatePrivate(p8), ECPrivateKeySpec.class).getS());
        assertEquals(ours.getPublic(), f.translateKey(ours.getPublic()));
    }
}
