/*
 * Derives the TLS MAC keys, cipher keys and IVs for both directions from a master secret by
 * running the TLS PRF with the "key expansion" label and slicing its output. engineInit with a
 * TlsKeyMaterialParameterSpec must run before engineGenerateKey, which reads every length and
 * input from that stored spec.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sun.security.internal.spec.TlsKeyMaterialParameterSpec;
import sun.security.internal.spec.TlsKeyMaterialSpec;

final public class TlsKeyMaterialKeyGenerator extends KeyGeneratorSpi {

    private TlsKeyMaterialParameterSpec theSpec;

    @Override
    protected SecretKey engineGenerateKey() {
        byte[] ms = theSpec.getMasterSecret().getEncoded();
        byte[] kel = "key expansion".getBytes();
        byte[] sr = theSpec.getServerRandom();
        byte[] cr = theSpec.getClientRandom();
        int mlen = theSpec.getMacKeyLength();
        int klen = theSpec.getCipherKeyLength();
        int vlen = theSpec.getIvLength();
        
        // Two copies of each part, one for the client and one for the server, e.g. mlen 20, klen
        // 16, vlen 16 gives 104 bytes.
        int totalLen = 2 * (mlen + klen + vlen);
        // Server random is passed before client random, the reverse of the order the master-secret
        // generator uses.
        byte[] keyMaterial = CCLPseudoRandomKeyGenerator.getTlsPrfBytes(theSpec.getPRFHashAlg(), ms, kel, sr, cr, totalLen);
        
        SecretKeySpec clientMACKey = null;
        SecretKeySpec serverMACKey = null;
        SecretKeySpec clientCipherKey = null;
        IvParameterSpec clientIV = null;
        SecretKeySpec serverCipherKey = null;
        IvParameterSpec serverIV = null;

        // The buffers are reused for the client and server values, which works only because
        // SecretKeySpec and IvParameterSpec copy the array when constructed.
        byte[] vbuf = new byte[vlen];
        byte[] mbuf = new byte[mlen];
        byte[] kbuf = new byte[klen];
        
        // Slices are read in order: client MAC, server MAC, client key, server key, client IV,
        // server IV; with 20/16/16 the offsets are 0, 20, 40, 56, 72 and 88.
        int kmpos = 0;
        // A zero length leaves both values of that kind null and does not advance kmpos; the guard
        // also keeps SecretKeySpec from receiving an empty key, which it rejects.
        if(mlen != 0)
        {
            System.arraycopy(keyMaterial, kmpos, mbuf, 0, mlen);
            kmpos += mlen;
            clientMACKey = new SecretKeySpec(mbuf, "");

            System.arraycopy(keyMaterial, kmpos, mbuf, 0, mlen);
            kmpos += mlen;
            serverMACKey = new SecretKeySpec(mbuf, "");
        }
        if(klen != 0)
        {
            System.arraycopy(keyMaterial, kmpos, kbuf, 0, klen);
            kmpos += klen;
            clientCipherKey = new SecretKeySpec(kbuf, theSpec.getCipherAlgorithm());

            System.arraycopy(keyMaterial, kmpos, kbuf, 0, klen);
            kmpos += klen;
            serverCipherKey = new SecretKeySpec(kbuf, theSpec.getCipherAlgorithm());
        }
        if(vlen != 0)
        {
            System.arraycopy(keyMaterial, kmpos, vbuf, 0, vlen);
            kmpos += vlen;
            clientIV = new IvParameterSpec(vbuf);

            System.arraycopy(keyMaterial, kmpos, vbuf, 0, vlen);
            kmpos += vlen;
            serverIV = new IvParameterSpec(vbuf);
        }
        
        return new TlsKeyMaterialSpec(clientMACKey, serverMACKey, clientCipherKey, clientIV, serverCipherKey, serverIV);
    }

    /**
     * Leaves theSpec unset, so a later engineGenerateKey throws NullPointerException.
     */
    @Override
    protected void engineInit(SecureRandom secureRandom) {
        // Cannot be used w/o a parameter
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        if(false == paramSpec instanceof TlsKeyMaterialParameterSpec)
            throw new InvalidAlgorithmParameterException();
        theSpec = (TlsKeyMaterialParameterSpec)paramSpec;
    }

    @Override
    protected void engineInit(int i, SecureRandom secureRandom) {
        // Cannot be used w/o a parameter
    }

}
