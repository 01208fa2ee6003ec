/*
 * Wraps a native decryption context made from a CCLAlgParamEncryption. init attaches a
 * CCLPrivateKey, decrypt turns a source range into output at a target offset, and decryptKey
 * recovers a wrapped secret key as a CCLSecretKey. A null parameter or a zero native handle makes
 * create throw IllegalArgumentException.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;

final class CCLDecryptionCtx extends CCLObject {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLDecryptionCtx create(CCLAlgParamEncryption param)
    {
	if (null == param)
	    throw new IllegalArgumentException("Argument should not be null");
	long value = jniNew(param.handle);
	if (0L == value)
	    throw new IllegalArgumentException("failed to create a CCLDecryptionCtx for the given argument");
	return new CCLDecryptionCtx(value);
    }


    // *************************************************************
    // private ctors
    // *************************************************************
    
    private CCLDecryptionCtx(long value) {
	super(value);
    }
    
    
    // *************************************************************
    // public instance methods
    // *************************************************************
    
    public void init(CCLPrivateKey key) throws InvalidKeyException
    {
	jniInit(handle, key.handle);
    }
    
    public int decrypt(byte [] source, int sOffset, int sLength, byte [] target, int tOffset) throws BadPaddingException
    {
	// The -1 start value is never returned, because the call either assigns a count or throws.
	int numDecrypted = -1;
	try {
	    numDecrypted = jniDecrypt(handle, source, sOffset, sLength, target, tOffset);
	} catch(InvalidKeyException e) {
	    throw new IllegalStateException(e);
	}
	return numDecrypted;
    }
    
    public CCLSecretKey decryptKey(byte [] encrypted, int offset, int length) throws InvalidKeyException
    {
	long keyHandle = jniDecryptKey(handle, encrypted, offset, length);
	// The native handle returned for the recovered key is wrapped directly in a CCLSecretKey.
	return new CCLSecretKey(keyHandle);
    }
    
    
    // *************************************************************
    // private native methods
    // *************************************************************
    
    static native private long jniNew(long algorithm);

    static native private void jniInit(long handle, long key) throws IllegalStateException, InvalidKeyException;
    
    static native private int jniDecrypt(long handle, byte [] source, int sOffset, int sLength, byte [] target, int tOffset) throws IllegalStateException, InvalidKeyException, BadPaddingException;

    static native private long jniDecryptKey(long handle, byte [] encrypted, int offset, int length) throws IllegalStateException, InvalidKeyException;
    
}
