package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

/**
 * Returns the encoded secret the spec already holds, or else a fresh 48-byte RSA premaster secret.
 */
final public class TlsRsaPremasterSecretKeyGenerator extends KeyGeneratorSpi {
    private TlsRsaPremasterSecretParameterSpec theParamSpec;

    @Override
    protected SecretKey engineGenerateKey() {
        //
        // The spec may carry an already encoded secret; it is looked up
        // via reflection as the method is not available in every version.
        // 
        byte[] encodedSecret = null;
        // Any failure here, including the method being absent, leaves encodedSecret null and leads
        // to a fresh secret.
        try {
            java.lang.reflect.Method method = theParamSpec.getClass().getMethod("getEncodedSecret", (Class<?>[]) null);
            encodedSecret = (byte[])method.invoke(theParamSpec);
        }
        catch(Exception y)
        {
            // Fall through
        }
        
        // A missing or empty carried secret is treated alike: a new one is generated.
        if(null == encodedSecret || 0 == encodedSecret.length)
        {
            // Laid out as 2 version bytes followed by 46 random bytes.
            encodedSecret = new byte[48];

            CCLRNGCtx rngCtx = CCLRNGCtx.create("DEFAULT");
            // All 48 bytes are filled at random first; the two version bytes then overwrite the
            // start.
            rngCtx.get(encodedSecret);

            // Sets the first two bytes to the protocol version.
            encodedSecret[0] = (byte) theParamSpec.getMajorVersion();
            encodedSecret[1] = (byte) theParamSpec.getMinorVersion();
        }

        return new SecretKeySpec(encodedSecret, "TlsRsaPremasterSecret");
    }

    @Override
    protected void engineInit(SecureRandom secureRandom) {
        // Cannot be used without a parameter
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        if (false == paramSpec instanceof TlsRsaPremasterSecretParameterSpec)
            throw new InvalidAlgorithmParameterException();

        theParamSpec = (TlsRsaPremasterSecretParameterSpec)paramSpec;
    }

    @Override
    protected void engineInit(int i, SecureRandom secureRandom) {
        // Cannot be used without a parameter
    }

}
