/*
 * Wraps a native cipher parameter object looked up by algorithm name. create turns a zero handle
 * from native code into an InvalidAlgorithmParameterException, so every instance built through
 * create holds a non-zero handle. CCLCipherCtx builds its contexts from this object, and its
 * raw-key secrets too.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

final class CCLAlgParamCipher extends CCLObject {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLAlgParamCipher create(String algorithm) throws InvalidAlgorithmParameterException
    {
	long value = jniNewByIdentifier(algorithm);
	if (0L == value)
	    throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamCipher for '" + algorithm + "'");
	return new CCLAlgParamCipher(value);
    }


    // *************************************************************
    // protected ctors
    // *************************************************************
    
    protected CCLAlgParamCipher(long value) {
	// The handle is stored by CCLObject, and CCLCipherCtx reads it as param.handle.
	super(value);
    }
    
    
    // ****************************************************************
    // private native methods
    // ****************************************************************
    
    static native private long jniNewByIdentifier(String algorithm);
    
}
