/*
 * Wraps native key-pair generation parameters, built either from an algorithm name or from
 * explicit Diffie-Hellman p, g and l values. create and createDiffieHellmanAcceptorKeys throw on a
 * zero handle. createDontThrow, used for the public constants, returns null instead, after first
 * checking EC names against the curve list from CCL. So each constant is null when its curve or
 * algorithm is not available.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;

class CCLAlgParamKeyPair extends CCLObject {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLAlgParamKeyPair create(String algorithm) throws InvalidAlgorithmParameterException
    {
	long value = jniNewByIdentifier(algorithm);
	if (0L == value)
	    throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamKeyPair for '" + algorithm + "'");
	return new CCLAlgParamKeyPair(value);
    }

    
    static public CCLAlgParamKeyPair createDiffieHellmanAcceptorKeys(BigInteger p, BigInteger g, int l) throws InvalidAlgorithmParameterException
    {
	// BigInteger.toByteArray gives big-endian two's-complement bytes, so p = 255 is passed as
	// {0x00, 0xFF} with a leading sign byte. A null p or g throws NullPointerException here.
	long value = jniNewByDHParameters(p.toByteArray(), g.toByteArray(), l);
	if (0L == value)
	    throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamKeyPair for DiffieHellman acceptor");
	return new CCLAlgParamKeyPair(value);
    }

    
    // *************************************************************
    // protected static methods
    // *************************************************************
    
    protected static CCLAlgParamKeyPair createDontThrow(String algorithm) {
	CCLAlgParamKeyPair result = null;
	boolean doCreate = true;
	// For names starting with "EC", the first three characters are cut off, so "EC-P-256" is
	// checked as "P-256". A name missing from CCL.getEcCurves skips native creation entirely.
	if (algorithm.startsWith("EC"))
	    if (!CCL.getEcCurves().contains(algorithm.substring(3)))
		doCreate = false;
	if (doCreate) {
	    long value = 0L;
	    try {
		value = jniNewByIdentifier(algorithm);
	    } catch (Exception e) {
		// silently return null if unknown algorithm or curve is given
	    }
	    if (0L != value)
		result = new CCLAlgParamKeyPair(value);
	}
	return result;
    }
    

    // *************************************************************
    // public static constants
    // *************************************************************
    
    public final static CCLAlgParamKeyPair EC_P_192 = createDontThrow("EC-P-192");
    /**
     * Class initialization makes native calls for every constant. Only exceptions from
     * jniNewByIdentifier are caught, not errors from the curve-list query made through
     * CCL.getEcCurves.
     */
    public final static CCLAlgParamKeyPair EC_P_224 = createDontThrow("EC-P-224");
    public final static CCLAlgParamKeyPair EC_P_256 = createDontThrow("EC-P-256");
    public final static CCLAlgParamKeyPair EC_P_384 = createDontThrow("EC-P-384");
    public final static CCLAlgParamKeyPair EC_P_521 = createDontThrow("EC-P-521");
    
    /**
     * RSA_2048 skips the curve check and depends only on jniNewByIdentifier returning a non-zero
     * handle.
     */
    public final static CCLAlgParamKeyPair RSA_2048 = createDontThrow("RSA-2048");
    
    // *************************************************************
    // protected ctors
    // *************************************************************
    
    protected CCLAlgParamKeyPair(long value) {
	super(value);
    }
    
    
    // ****************************************************************
    // private native methods
    // ****************************************************************

    static native private long jniNewByIdentifier(String algorithm);
    
    static native private long jniNewByDHParameters(byte[] p, byte[] g, int l);
    
}
