/*
 * Wraps a native signing context made from signature algorithm parameters. init hands over the
 * private key's handle. sign processes a data range in one call, while signHash signs from a
 * separately fed CCLHashCtx. Both write the signature into the caller's array at an offset and
 * return the native int result.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.SignatureException;

final class CCLSignatureCtx extends CCLObject {
    
    public static CCLSignatureCtx create(CCLAlgParamSignature algParam) {
        
        if (algParam == null) {
            throw new IllegalArgumentException("Parameter should not be null");
        }
        
        long hCtx = jniNew(algParam.handle);
        // A zero handle is thrown as IllegalArgumentException, so unlike CCLHashCtx.create, create
        // never returns null.
        if (0 == hCtx) {
            throw new IllegalArgumentException("failed to create a CCLSignatureCtx for the given argument");
        }
        return new CCLSignatureCtx(hCtx);
    }
    
    private CCLSignatureCtx (long nativeHandle) {
        super(nativeHandle);
    }
    
    public void init (CCLPrivateKey key) throws InvalidKeyException {
        // A null key throws NullPointerException when its handle is read.
        jniInit(this.handle, key.handle);
    }
    
    public int sign (byte[] data, int dataOffset, int dataLength, byte[] signature, int signatureOffset)
    throws SignatureException{
        return jniSign(this.handle, data, dataOffset, dataLength, signature, signatureOffset);
    }
    
    public int signHash (CCLHashCtx hashCtx, byte[] signature, int signatureOffset)
    throws SignatureException {
        // The signed input is whatever was fed to hashCtx through more, and no data array is taken
        // here.
        return jniSignHash(this.handle, hashCtx.handle, signature, signatureOffset);
    }
    
    // define Java Native Interface
    private static native long jniNew(long hAlgParam);
    private static native void jniInit(long hCtx, long hKey) throws IllegalStateException, InvalidKeyException;
    private static native int jniSign(long hCtx, byte[] data, int dataOffset, int dataLength,
                                      byte[] signature, int signatureOffset) throws IllegalStateException, SignatureException;
    private static native int jniSignHash(long hCtx, long hHash, byte[] signature, int signatureOffset)
    throws IllegalStateException, SignatureException;

}
