/*
 * Generates AES keys by filling a byte array of the chosen length from the native random generator
 * and wrapping it as a SecretKeySpec. A size set through engineInit holds for every later key, and
 * any SecureRandom passed in is not used.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES keys of 128 (the default), 192 or 256 bits from the native random generator.
 */
final public class KeyGeneratorAES extends KeyGeneratorSpi {

    /**
     * Length in bytes, not bits. The default of 16 is 128 bits, and engineInit stores keysize / 8,
     * so 256 becomes 32.
     */
    private int keySize = 16;

    @Override
    protected SecretKey engineGenerateKey() {
        byte[] key = new byte[keySize];
        CCLRNGCtx.getInstance().get(key);
        return new SecretKeySpec(key, "AES");
    }

    @Override
    protected void engineInit(SecureRandom secureRandom) {
        // The native random generator is used in any case
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        // Any parameter spec, null included, is refused.
        throw new InvalidAlgorithmParameterException("AES key generation does not take any parameters");
    }

    @Override
    protected void engineInit(int keysize, SecureRandom secureRandom) {
        if (keysize != 128 && keysize != 192 && keysize != 256)
            throw new InvalidParameterException("Wrong keysize: must be equal to 128, 192 or 256");
        keySize = keysize / 8;
    }

}
