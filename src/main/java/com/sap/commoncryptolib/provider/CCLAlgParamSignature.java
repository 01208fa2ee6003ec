/*
 * Wraps a native signature parameter object whose name pairs a key algorithm and a digest,
 * separated by a semicolon, such as "RSA;SHA256". create throws on a zero handle, while
 * createDontThrow returns null. createDontThrow fills the public constants, so each constant is
 * null when native code cannot build that combination.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

final class CCLAlgParamSignature extends CCLObject {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLAlgParamSignature create(String algorithm) throws InvalidAlgorithmParameterException
    {
	long value = jniNew(algorithm);
	if (0L == value)
	    throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamSignature for '" + algorithm + "'");
	return new CCLAlgParamSignature(value);
    }
    

    protected static CCLAlgParamSignature createDontThrow(String algorithm)
    {
	CCLAlgParamSignature result = null;
	// Unlike the hash and key-pair classes, no name list from CCL is consulted first, so jniNew
	// alone decides whether a non-zero handle results.
	long value = jniNew(algorithm);
	if (0L != value)
	    result = new CCLAlgParamSignature(value);
	return result;
    }
    
    
    // *************************************************************
    // public static constants
    // *************************************************************
    
    static public final CCLAlgParamSignature RSA_NONE = createDontThrow("RSA;NONE");
    static public final CCLAlgParamSignature RSA_SHA1 = createDontThrow("RSA;SHA1");
    static public final CCLAlgParamSignature RSA_SHA224 = createDontThrow("RSA;SHA224");
    static public final CCLAlgParamSignature RSA_SHA256 = createDontThrow("RSA;SHA256");
    static public final CCLAlgParamSignature RSA_SHA384 = createDontThrow("RSA;SHA384");
    static public final CCLAlgParamSignature RSA_SHA512 = createDontThrow("RSA;SHA512");
    
    /**
     * Constants are built in textual order during class initialization, each making one native
     * call.
     */
    static public final CCLAlgParamSignature ECDSA_NONE = createDontThrow("ECDSA;NONE");
    static public final CCLAlgParamSignature ECDSA_SHA1 = createDontThrow("ECDSA;SHA1");
    static public final CCLAlgParamSignature ECDSA_SHA224 = createDontThrow("ECDSA;SHA224");
    static public final CCLAlgParamSignature ECDSA_SHA256 = createDontThrow("ECDSA;SHA256");
    static public final CCLAlgParamSignature ECDSA_SHA384 = createDontThrow("ECDSA;SHA384");
    static public final CCLAlgParamSignature ECDSA_SHA512 = createDontThrow("ECDSA;SHA512");

    
    // *************************************************************
    // private ctors
    // *************************************************************
    
    private CCLAlgParamSignature(long value) {
	super(value);
    }
    
    
    // ****************************************************************
    // private native methods
    // ****************************************************************
    
    static native private long jniNew(String algorithm);
    
}
