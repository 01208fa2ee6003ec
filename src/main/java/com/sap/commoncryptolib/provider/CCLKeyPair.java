/*
 * Wraps a native key pair made from key-pair algorithm parameters. It exposes the pair's private
 * and public halves as CCL key wrappers around handles that the native pair returns.
 */
package com.sap.commoncryptolib.provider;

import java.security.spec.ECParameterSpec;

class CCLKeyPair extends CCLObject {
    
    /**
     * Cached wrappers: each is made on first request, and the same object is returned after that.
     */
    protected CCLPrivateKey privateKey = null;
    protected CCLPublicKey publicKey = null;

    public static CCLKeyPair create (CCLAlgParamKeyPair algParamKeyPair, ECParameterSpec ecps) {
        long hKeyPair = jniCreateKeyPair(algParamKeyPair.handle);
        return new CCLKeyPair(hKeyPair);
    }

    public static CCLKeyPair create (CCLAlgParamKeyPair algParamKeyPair) {
        long hKeyPair = jniCreateKeyPair(algParamKeyPair.handle);
        return new CCLKeyPair(hKeyPair);
    }

    protected CCLKeyPair(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * After the first call the cached wrapper is returned without another native lookup.
     */
    public CCLPrivateKey getPrivateKey () {
        if (null == privateKey)
            privateKey = new CCLPrivateKey(jniGetPrivateKey(handle));
        return privateKey;
    }

    public CCLPublicKey getPublicKey () {
        if (null == publicKey)
            publicKey = new CCLPublicKey(jniGetPublicKey(handle));
        return publicKey;
    }

    // define Java Native Interface
    protected static native long jniCreateKeyPair(long hAlgParam);
    protected static native long jniGetPrivateKey(long hKeyPair);
    protected static native long jniGetPublicKey(long hKeyPair);
}
