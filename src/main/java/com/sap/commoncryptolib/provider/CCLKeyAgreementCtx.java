/*
 * Wraps a native key-agreement context, built either from an agreement algorithm parameter or
 * straight from the caller's own private key. The peer's public key is then set, and
 * getSharedSecret writes the agreed secret into a caller array. Own and peer keys are passed as
 * the native handles held by the CCL key wrappers.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;

import javax.crypto.ShortBufferException;

class CCLKeyAgreementCtx extends CCLObject {
    
    public static CCLKeyAgreementCtx create(CCLAlgParamKeyAgreement algParamKeyAgreement) {
        
        if (null == algParamKeyAgreement) {
            throw new IllegalArgumentException("Argument should not be null");
        }
        
        long hCtx = jniNew(algParamKeyAgreement.handle);
        // Both factories return null, not an exception, when the native side yields a zero handle.
        if (0 == hCtx) { return null; }
        return new CCLKeyAgreementCtx(hCtx);
    }
    
    public static CCLKeyAgreementCtx create(CCLPrivateKey privateKey) {
        
        if (null == privateKey) {
            throw new IllegalArgumentException("Argument should not be null");
        }
        
        long hCtx = jniNewByOwnPrivateKey(privateKey.handle);
        if (0 == hCtx) { return null; }
        return new CCLKeyAgreementCtx(hCtx);
    }
    
    protected CCLKeyAgreementCtx(long nativeHandle) {
        super(nativeHandle);
    }
    
    /**
     * A null key throws NullPointerException when its handle is read, not the
     * IllegalArgumentException that the factories use.
     */
    public void setOwnPrivateKey(CCLPrivateKey privateKey) throws InvalidKeyException {
        jniSetOwnPrivateKey(this.handle, privateKey.handle);
    }
    
    public void setPeerPublicKey(CCLPublicKey publicKey) {
        jniSetPeerPublicKey(this.handle, publicKey.handle);
    }
    
    /**
     * The secret goes into sharedSecret starting at offset, and the native int result is returned
     * unchanged.
     */
    public int getSharedSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
        return jniGetSharedSecret(this.handle, sharedSecret, offset);
    }
    
    // define Java Native Interface
    private static native long jniNew(long hAlgParam);
    private static native long jniNewByOwnPrivateKey(long hPrivateKey);
    private static native void jniSetOwnPrivateKey(long hCtx, long hPrivateKey)
    throws IllegalStateException, InvalidKeyException;
    private static native void jniSetPeerPublicKey(long hCtx, long hPublicKey) throws IllegalStateException;
    private static native int  jniGetSharedSecret(long hCtx, byte[] sharedSecret, int offset)
    throws IllegalStateException, ShortBufferException;
    
}
