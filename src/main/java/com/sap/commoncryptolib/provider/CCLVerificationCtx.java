/*
 * Wraps a native verification context built from signature algorithm parameters, with a public key
 * handed over by init. verify checks a signature against a data range, and verifyHash checks it
 * against a CCLHashCtx already fed with data. Both return the native boolean and take an explicit
 * signature length, unlike signing, which takes only an offset.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.SignatureException;

final class CCLVerificationCtx extends CCLObject {
    
    static public CCLVerificationCtx create(CCLAlgParamSignature algParam) {
        
        if (algParam == null) {
            throw new IllegalArgumentException("Parameter should not be null");
        }

        long hCtx = jniNew(algParam.handle);
        // A zero handle is thrown as IllegalArgumentException, so a returned context always holds
        // a nonzero native handle.
        if (0 == hCtx) {
            throw new IllegalArgumentException("failed to create a CCLVerificationCtx for the given argument");
        }
        return new CCLVerificationCtx(hCtx);
    }
    
    private CCLVerificationCtx (long nativeHandle) {
        super(nativeHandle);
    }
    
    public void init (CCLPublicKey key) throws InvalidKeyException {
        // A null key throws NullPointerException when its handle is read.
        jniInit(this.handle, key.handle);
    }

    public boolean verify (byte[] data, int dataOffset, int dataLength,
                           byte[] signature, int signatureOffset, int signatureLength)
    throws SignatureException {
        return jniVerify(this.handle, data, dataOffset, dataLength, signature, signatureOffset, signatureLength);
    }
    
    public boolean verifyHash (CCLHashCtx hashCtx, byte[] signature, int signatureOffset, int signatureLength)
    throws SignatureException {
        // hashCtx contributes only its handle, so its accumulated input is what gets verified.
        return jniVerifyHash(this.handle, hashCtx.handle, signature, signatureOffset, signatureLength);
    }
    
    // define Java Native Interface
    private static native long jniNew(long hAlgParam);
    private static native void jniInit(long hCtx, long hKey) throws IllegalStateException, InvalidKeyException;
    private static native boolean jniVerify(long hCtx, byte[] data, int dataOffset, int dataLength,
                                            byte[] signature, int signatureOffset, int signatureLength)
    throws IllegalStateException, SignatureException;
    private static native boolean jniVerifyHash(long hCtx, long hHash, byte[] signature, int signatureOffset, int signatureLength)
    throws IllegalStateException, SignatureException;

}
