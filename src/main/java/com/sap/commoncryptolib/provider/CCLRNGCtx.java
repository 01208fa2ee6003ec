/*
 * Wraps a native random generator. A lazily made shared instance is served to callers, while
 * create can build others by identifier. get and setSeed act on each object's own handle.
 */
package com.sap.commoncryptolib.provider;

final class CCLRNGCtx extends CCLObject {
    
    // lazily created shared instance
    protected static CCLRNGCtx instance = null;
    
    /**
     * Synchronized so that concurrent first calls create one shared generator, which is made with
     * a null identifier.
     */
    static synchronized CCLRNGCtx getInstance(){
        if (null == instance) {
            instance = create(null);
        }
        return instance;
    }
        
    public static CCLRNGCtx create(String identifier) {
        
        long hCtx = jniNewByIdentifier(identifier);
        return new CCLRNGCtx(hCtx);
    }
    
    protected CCLRNGCtx(long nativeHandle) {
        super(nativeHandle);
    }
    
    
    public void get(byte[] output) {
        
        jniGet(handle, output);
    }
    
    public void setSeed(byte[] seed) {
        
        jniSetSeed(handle, seed);
    }
    
    // define Java Native Interface
    private static native long jniNewByIdentifier(String identifier);
    
    private native void jniGet(long hCtx, byte[] output) throws IllegalStateException;

    private native void jniSetSeed(long hCtx, byte[] seed) throws IllegalStateException;
}
