/*
 * Wraps a native key-derivation context built from a KDF algorithm parameter. deriveKey, encrypt
 * and decrypt all act through the one handle, so they share whatever state the native context
 * keeps.
 */
package com.sap.commoncryptolib.provider;

final class CCLKDFCtx extends CCLObject {
    
    public static CCLKDFCtx create (CCLAlgParamKDF algParamKDF) {
        
        if (null == algParamKDF) {
            throw new IllegalArgumentException("Argument should not be null");
        }
        
        long hCtx = jniNew(algParamKDF.handle);
        // A zero handle yields null instead of an exception.
        if (0 == hCtx) { return null; }
        return new CCLKDFCtx(hCtx);
    }
    
    protected CCLKDFCtx (long nativeHandle) {
        super(nativeHandle);
    }
    
    /**
     * The password array is handed over as is, and the caller keeps it.
     */
    public void deriveKey (char[] password) { jniDeriveKey(this.handle, password); }
    
    public byte[] encrypt (byte[] data) { return jniEncrypt(this.handle, data); }
    
    public byte[] decrypt (byte[] data) { return jniDecrypt(this.handle, data); }
    
    // define Java Native Interface
    private static native long jniNew(long hAlgParam);
    private static native void jniDeriveKey(long hCtx, char[] password);
    private static native byte[] jniEncrypt(long hCtx, byte[] data);
    private static native byte[] jniDecrypt(long hCtx, byte[] cipher);
}
