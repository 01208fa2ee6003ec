/*
 * Runs the TLS PRF over the secret, label and seed held in a TlsPrfParameterSpec and returns the
 * output as a key; engineInit with that spec must come first.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import sun.security.internal.spec.TlsPrfParameterSpec;

final public class TlsPrfKeyGenerator extends KeyGeneratorSpi {

    private TlsPrfParameterSpec theParams;

    @Override
    protected SecretKey engineGenerateKey() {
        // The spec carries one combined seed, so it fills the first seed slot and the second is
        // null; getBytes encodes the label with the platform default charset.
        byte[] buf = CCLPseudoRandomKeyGenerator.getTlsPrfBytes(
                theParams.getPRFHashAlg(),
                theParams.getSecret().getEncoded(),
                theParams.getLabel().getBytes(),
                theParams.getSeed(),
                null,
                theParams.getOutputLength());
        return new SecretKeySpec(buf, "TlsPrfKey");
    }

    @Override
    protected void engineInit(SecureRandom secureRandom) {
        // Cannot be used without a parameter
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        // Rejects every other type, null included, because instanceof is false for null.
        if(paramSpec instanceof TlsPrfParameterSpec == false)
            throw new InvalidAlgorithmParameterException();
        theParams = (TlsPrfParameterSpec)paramSpec;
    }

    @Override
    protected void engineInit(int i, SecureRandom secureRandom) {
        // Cannot be used without a parameter
    }

}
