/*
 * Wraps a native key-derivation parameter object chosen by algorithm name, with a salt that can be
 * given at creation or later. setSalt and setIterationCount change the existing native object in
 * place through its handle, so the instance carries those settings to whatever uses it afterwards.
 * A zero handle from native code makes create throw.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

public class CCLAlgParamKDF extends CCLObject {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLAlgParamKDF create(String algorithm, byte[] salt) throws InvalidAlgorithmParameterException
    {
	long value = jniNewByIdentifier(algorithm, salt);
	if (0L == value)
	    throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamKDF for '" + algorithm + "'");
	return new CCLAlgParamKDF(value);
    }


    static public CCLAlgParamKDF create(String algorithm) throws InvalidAlgorithmParameterException
    {
	// The one-argument form passes a null salt to native code, and setSalt can supply one
	// afterwards.
	return create(algorithm, null);
    } 
    

    // *************************************************************
    // protected ctors
    // *************************************************************
    
    protected CCLAlgParamKDF(long value) {
	super(value);
    }
    
    
    // *************************************************************
    // package local public methods
    // *************************************************************
    
    public void setSalt(byte[] salt) {
	jniSetSalt(handle, salt);
    }

    public void setIterationCount(int count) {
	jniSetIterationCount(handle, count);
    }

    
    // ****************************************************************
    // private native methods
    // ****************************************************************
    
    static native private long jniNewByIdentifier(String algorithm, byte[] salt);

    static native private void jniSetSalt(long handle, byte[] salt);

    static native private void jniSetIterationCount(long handle, int count);
    
}
