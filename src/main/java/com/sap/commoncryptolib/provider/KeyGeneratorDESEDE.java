package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESede keys from the native random generator: 24 bytes always; for 112 bits the third DES key
 * repeats the first, for 168 bits (the default) all three are random.
 */
final public class KeyGeneratorDESEDE extends KeyGeneratorSpi {

    private int keySize = 168;

    @Override
    protected SecretKey engineGenerateKey() {
        byte[] key = new byte[24];
        CCLRNGCtx.getInstance().get(key);
        if (keySize == 112)
            System.arraycopy(key, 0, key, 16, 8);
        return new SecretKeySpec(key, "DESede");
    }

    @Override
    protected void engineInit(SecureRandom secureRandom) {
        // The native random generator is used in any case
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("DESede key generation does not take any parameters");
    }

    @Override
    protected void engineInit(int keysize, SecureRandom secureRandom) {
        if (keysize != 112 && keysize != 168)
            throw new InvalidParameterException("Wrong keysize: must be equal to 112 or 168");
        keySize = keysize;
    }

}
