/*
 * Wraps a native encryption parameter object created from an algorithm name, which
 * CCLEncryptionCtx and CCLDecryptionCtx take to build their contexts. A zero handle from jniNew
 * becomes an InvalidAlgorithmParameterException, so only non-zero handles reach the private
 * constructor.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

final class CCLAlgParamEncryption extends CCLObject {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLAlgParamEncryption create(String algorithm) throws InvalidAlgorithmParameterException
    {
	long value = jniNew(algorithm);
	if (0L == value)
	    throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamEncryption for '" + algorithm + "'");
	return new CCLAlgParamEncryption(value);
    }


    // *************************************************************
    // private ctors
    // *************************************************************
    
    private CCLAlgParamEncryption(long value) {
	super(value);
    }
    
    
    // ****************************************************************
    // private native methods
    // ****************************************************************
    
    static native private long jniNew(String algorithm);
    
}
