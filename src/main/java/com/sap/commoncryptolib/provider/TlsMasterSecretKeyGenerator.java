/*
 * Computes the 48-byte TLS master secret from the premaster secret with the TLS PRF, the label
 * "master secret" and both randoms. engineInit must store a TlsMasterSecretParameterSpec first.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import sun.security.internal.spec.TlsMasterSecretParameterSpec;

final public class TlsMasterSecretKeyGenerator extends KeyGeneratorSpi {

    private TlsMasterSecretParameterSpec theSpec;

    @Override
    protected SecretKey engineGenerateKey() {
        byte[] pm  = theSpec.getPremasterSecret().getEncoded();
        byte[] mse = "master secret".getBytes();
        byte[] cr  = theSpec.getClientRandom();
        byte[] sr  = theSpec.getServerRandom();
        
        // Client random goes before server random, the reverse of the key-expansion order; the
        // output is always 48 bytes, whatever the premaster length.
        byte[] mbuf = CCLPseudoRandomKeyGenerator.getTlsPrfBytes(theSpec.getPRFHashAlg(), pm, mse, cr, sr, 48);
        
        return new SecretKeySpec(mbuf, "TlsMasterSecret");
    }

    @Override
    protected void engineInit(SecureRandom secureRandom) {
        // Cannot be used without a parameter
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        // Any other spec type, including null, is rejected, and the previously stored spec stays
        // in place.
        if(false == paramSpec instanceof TlsMasterSecretParameterSpec)
            throw new InvalidAlgorithmParameterException();
        
        theSpec = (TlsMasterSecretParameterSpec)paramSpec;
    }

    @Override
    protected void engineInit(int i, SecureRandom secureRandom) {
        // Cannot be used without a parameter
    }

}
