package com.sap.commoncryptolib.provider;

import java.math.BigInteger;

/**
 * Base for all wrappers around a native handle; the handle is released once, on finalization.
 */
class CCLObject {
    
    protected long handle;
    
    protected CCLObject (long nativeHandle) { this.handle = nativeHandle; }
    
    public String getStringProperty (String name) { return jniGetStringProperty(handle, name); }
    
    public byte[] getBinaryProperty (String name) { return jniGetBinaryProperty(handle, name); }
    
    public BigInteger getBigIntegerProperty (String name) {
        // Bytes are read as an unsigned big-endian magnitude, so {0xFF} gives 255, not -1.
        return new BigInteger(1, jniGetBinaryProperty(handle, name));
    }

    public int getIntProperty(String name) {
        BigInteger bigInt = new BigInteger(1, jniGetBinaryProperty(handle, name));
        // Only the low 32 bits survive: bytes {0x01,0,0,0,0x05} give 5, with no error for larger
        // values.
        return bigInt.intValue();
    }
    /**
     * Called when the java.lang.Object is attempted to being garbage collected.
     * Releases the native handle.
     */
    @Override
    protected void finalize() throws Throwable{
    	// Zero marks a handle that was never set or is already released; clearing it keeps the
    	// release to a single call.
    	if (handle != 0 ) {
            jniReleaseObject(handle);
            handle = 0L;
    	}
    	super.finalize();
    }
    
    /**
     * The function implemented in the native library for releasing the Object according to its type.
     */
    private native void jniReleaseObject(long nativeHandle)
    throws IllegalStateException;
    
    private static native String jniGetStringProperty(long hOperation, String name);
    private static native byte[] jniGetBinaryProperty(long hOperation, String name);
}
