/*
 * Represents a native hash algorithm together with its digest size, which is read once from native
 * code at creation. create throws on an unknown name. createDontThrow first checks the name
 * against CCL.getHashAlgorithms and yields null on any miss. createDontThrow fills the public
 * constants, so each constant is null when the native library does not list that hash or cannot
 * create it.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

final class CCLAlgParamHash extends CCLObject {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLAlgParamHash create(String algorithm) throws InvalidAlgorithmParameterException
    {
	long value = jniNewByIdentifier(algorithm);
	if (0L == value)
	    throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamHash for '" + algorithm + "'");
	// The size is fetched right after creation and cached, so getHashSize never calls native code.
	int hashSize = jniGetHashSize(value);
	return new CCLAlgParamHash(value, hashSize);
    }

    
    // *************************************************************
    // protected static methods
    // *************************************************************
    
    protected static CCLAlgParamHash createDontThrow(String algorithm) {
	CCLAlgParamHash result = null;
	// The membership test is an exact string match against the native list, so "SHA1" and "SHA-1"
	// count as different names.
	if (CCL.getHashAlgorithms().contains(algorithm)) {
	    long value = jniNewByIdentifier(algorithm);
	    if (0L != value) {
		int hashSize = jniGetHashSize(value);
		result = new CCLAlgParamHash(value, hashSize);
	    }
	}
	return result;
    }
    
    
    // *************************************************************
    // public static constants
    // *************************************************************
    
    static public final CCLAlgParamHash MD5 = createDontThrow("MD5");

    /**
     * These constants are built during class initialization, which makes native calls, and any of
     * them may be null. Callers must test for null before use.
     */
    static public final CCLAlgParamHash SHA1 = createDontThrow("SHA1");

    static public final CCLAlgParamHash SHA224 = createDontThrow("SHA224");

    static public final CCLAlgParamHash SHA256 = createDontThrow("SHA256");

    static public final CCLAlgParamHash SHA384 = createDontThrow("SHA384");

    static public final CCLAlgParamHash SHA512 = createDontThrow("SHA512");

    
    // *************************************************************
    // protected ctors
    // *************************************************************
    
    protected CCLAlgParamHash(long value, int hashSize) {
	super(value);
	this.hashSize = hashSize;
    }
    
    
    // *************************************************************
    // package local instance methods
    // *************************************************************
    
    public int getHashSize() {
	return hashSize;
    }
    protected int hashSize = 0;
    
    
    // ****************************************************************
    // private native methods
    // ****************************************************************
    
    static native private long jniNewByIdentifier(String algorithm);
    
    static native private int jniGetHashSize(long handle) throws IllegalStateException;
    
}
