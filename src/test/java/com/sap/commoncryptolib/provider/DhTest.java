/*
 * Generates 1024-bit DH parameters once with the provider, then checks that its parameter
 * encoding, key agreement and key factory interoperate with SunJCE. The secret from the provider's
 * key pair and SunJCE's pair must equal SunJCE's secret, and keys must pass unchanged through both
 * factories.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DhTest {
    /**
     * The name the provider's DH services are looked up under, taken from SAPJCE.DHAlgName.
     */
    static final String DH = SAPJCE.DHAlgName;
    static AlgorithmParameters params;
    static DHParameterSpec spec;

    @BeforeAll
    static void generate() throws Exception {
        AlgorithmParameterGenerator g = AlgorithmParameterGenerator.getInstance(DH, TestProvider.get());
        g.init(1024);
        params = g.generateParameters();
        spec = params.getParameterSpec(DHParameterSpec.class);
    }

    @Test
    void parametersRoundTripAndSunJceReadsThem() throws Exception {
        assertEquals(1024, spec.getP().bitLength());
        AlgorithmParameters again = AlgorithmParameters.getInstance(DH, TestProvider.get());
        // The DER encoding is read back both by the provider and by SunJCE.
        again.init(params.getEncoded());
        assertEquals(spec.getP(), again.getParameterSpec(DHParameterSpec.class).getP());
        AlgorithmParameters sun = AlgorithmParameters.getInstance("DH", "SunJCE");
        sun.init(params.getEncoded());
        assertEquals(spec.getG(), sun.getParameterSpec(DHParameterSpec.class).getG());
    }

    @Test
    void secretEqualsSunJces() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(DH, TestProvider.get());
        g.initialize(spec);
        KeyPair ours = g.generateKeyPair();
        KeyPairGenerator sg = KeyPairGenerator.getInstance("DH", "SunJCE");
        sg.initialize(spec);
        KeyPair jdks = sg.generateKeyPair();
        KeyAgreement a = KeyAgreement.getInstance(DH, TestProvider.get());
        a.init(ours.getPrivate());
        // generateSecret before doPhase must throw IllegalStateException.
        assertThrows(IllegalStateException.class, a::generateSecret);
        a.doPhase(jdks.getPublic(), true);
        KeyAgreement b = KeyAgreement.getInstance("DH", "SunJCE");
        b.init(jdks.getPrivate());
        b.doPhase(ours.getPublic(), true);
        byte[] secret = a.generateSecret();
        // A 1024-bit p gives a 1024/8 = 128-byte secret.
        assertEquals(128, secret.length);
        assertArrayEquals(b.generateSecret(), secret);
    }

    @Test
    void keyFactoryRoundTrips() throws Exception {
        KeyPairGenerator sg = KeyPairGenerator.getInstance("DH", "SunJCE");
        sg.initialize(spec);
        KeyPair jdks = sg.generateKeyPair();
        KeyFactory f = KeyFactory.getInstance(DH, TestProvider.get());
        KeyFactory sun = KeyFactory.getInstance("DH", "SunJCE");
        // The factory must accept SunJCE's key, not just its own.
        DHPublicKeySpec pub = f.getKeySpec(jdks.getPublic(), DHPublicKeySpec.class);
        assertEquals(((javax.crypto.interfaces.DHPublicKey) jdks.getPublic()).getY(), pub.getY());
        // Goes from spec to provider key, then to X.509 encoding, then to SunJCE key, then back to
        // spec; y must come out unchanged.
        assertEquals(pub.getY(), sun.getKeySpec(sun.generatePublic(
            f.getKeySpec(f.generatePublic(pub), X509EncodedKeySpec.class)), DHPublicKeySpec.class).getY());
        // translateKey turns SunJCE's private key into the provider's, and SunJCE rebuilds an
        // equal key from the PKCS#8 encoding.
        PKCS8EncodedKeySpec p8 = f.getKeySpec(f.translateKey(jdks.getPrivate()), PKCS8EncodedKeySpec.class);
        assertEquals(jdks.getPrivate(), sun.generatePrivate(p8));
    }
}
