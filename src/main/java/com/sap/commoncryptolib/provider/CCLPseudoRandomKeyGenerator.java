package com.sap.commoncryptolib.provider;

/**
 * The TLS pseudo-random function of the native library: for prfHashAlg "NONE" the MD5/SHA-1 PRF of
 * TLS 1.0 and 1.1, otherwise P_hash with the named hash. The seed is seed1 followed by seed2,
 * which may be null.
 */
final class CCLPseudoRandomKeyGenerator {
    
    static public byte[] getTlsPrfBytes(String prfHashAlg, byte[] secret, byte[] label, byte[] seed1, byte[] seed2, int length) {
	return jniGetTlsPrfBytes(prfHashAlg, secret, label, seed1, seed2, length);
    }
    
    static native private byte[] jniGetTlsPrfBytes(String prfHashAlg, byte[] secret, byte[] label, byte[] seed1,
						   byte[] seed2, int length);
}
