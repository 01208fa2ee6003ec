/*
 * Wraps a native encryption context made from a CCLAlgParamEncryption. init attaches a
 * CCLPublicKey, encrypt processes a byte range into a target array, and encryptKey writes a
 * CCLSecretKey in wrapped form into a target. create rejects a null parameter, and also a zero
 * native handle, with IllegalArgumentException.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;

final class CCLEncryptionCtx extends CCLObject {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLEncryptionCtx create(CCLAlgParamEncryption param)
    {
	if (null == param)
	    throw new IllegalArgumentException("Argument should not be null");
	long value = jniNew(param.handle);
	if (0L == value)
	    throw new IllegalArgumentException("failed to create a CCLEncryptionCtx for the given argument");
	return new CCLEncryptionCtx(value);
    }


    // *************************************************************
    // private ctors
    // *************************************************************
    
    private CCLEncryptionCtx(long value) {
	super(value);
    }
    
    
    // *************************************************************
    // public instance methods
    // *************************************************************
    
    public void init(CCLPublicKey key) throws InvalidKeyException
    {
	jniInit(handle, key.handle);
    }
    
    public int encrypt(byte [] source, int sOffset, int sLength, byte [] target, int tOffset) throws BadPaddingException
    {
	// The -1 start value never reaches callers, because jniEncrypt either returns a count or
	// throws.
	int numEncrypted = -1;
	try {
	    numEncrypted = jniEncrypt(handle, source, sOffset, sLength, target, tOffset);
	} catch(InvalidKeyException e) {
	    throw new IllegalStateException(e);
	}
	return numEncrypted;
    }
    
    public int encryptKey(CCLSecretKey key, byte [] target, int tOffset) throws InvalidKeyException, IllegalStateException
    {
	// Unlike encrypt, key failures stay checked here, and the int from jniEncryptKey is returned
	// unchanged.
	return jniEncryptKey(handle, key.handle, target, tOffset);
    }
    
    
    // *************************************************************
    // private native methods
    // *************************************************************
    
    static native private long jniNew(long algorithm);

    static native private void jniInit(long handle, long key) throws IllegalStateException, InvalidKeyException;
    
    static native private int jniEncrypt(long handle, byte [] source, int sOffset, int sLength, byte [] target, int tOffset) throws IllegalStateException, InvalidKeyException, BadPaddingException;
    
    static native private int jniEncryptKey(long handle, long key, byte [] target, int tOffset) throws IllegalStateException, InvalidKeyException;
    
}
