/*
 * Wraps a native key-agreement parameter object created from an algorithm name. create throws
 * InvalidAlgorithmParameterException when native code returns a zero handle, so every instance
 * built through create holds a non-zero handle. The constructor is protected, so subclasses in the
 * package can wrap handles obtained in other ways.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

class CCLAlgParamKeyAgreement extends CCLObject {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLAlgParamKeyAgreement create(String algorithm) throws InvalidAlgorithmParameterException
    {
	long value = jniNewByIdentifier(algorithm);
	if (0L == value)
	    throw new InvalidAlgorithmParameterException("failed to create an CCLAlgCfgKeyAgreement for '" + algorithm + "'");
	return new CCLAlgParamKeyAgreement(value);
    }
    

    // *************************************************************
    // protected ctors
    // *************************************************************
    
    protected CCLAlgParamKeyAgreement(long value) {
	super(value);
    }
    
    
    // ****************************************************************
    // private native methods
    // ****************************************************************
    
    static native private long jniNewByIdentifier(String algorithm);
    
}
