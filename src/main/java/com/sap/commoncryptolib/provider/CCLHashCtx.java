/*
 * Wraps a native hash context whose handle comes from a hash algorithm parameter. Callers feed
 * data with either more overload, read the result with getValue, and can reuse the context after
 * reset. Both more overloads end in native calls on the same handle. The ByteBuffer variant turns
 * any kind of buffer into either a direct native call or an array range.
 */
package com.sap.commoncryptolib.provider;

import java.nio.ByteBuffer;

class CCLHashCtx extends CCLObject {
    
    public static CCLHashCtx create (CCLAlgParamHash algParamHash) {
        
        if (null == algParamHash) {
            throw new IllegalArgumentException("Argument should not be null");
        }
        
        long hCtx = jniNew(algParamHash.handle);
        // A zero handle means the native side built no context, and callers get null rather than
        // an exception, so they must check the result.
        if (0 == hCtx) { return null; }
        return new CCLHashCtx(hCtx);
    }
    
    protected CCLHashCtx (long nativeHandle) {
        super(nativeHandle);
    }
    
    public void more (byte[] input, int offset, int length) { jniMore(this.handle, input, offset, length); }
    public void more (ByteBuffer buffer) {
        int offset = buffer.position();
        int limit  = buffer.limit();
        // Direct buffers are passed whole, with position and limit as bounds. They are then marked
        // consumed by moving position to limit.
        if (buffer.isDirect()) {
            jniMoreNIO(this.handle, buffer, offset, limit);
            buffer.position(limit);
            return;
        }
        byte[] ba;
        // The byte count is taken before offset is shifted. For example, position 3, limit 10 and
        // arrayOffset 5 hash 7 bytes starting at array index 8.
        int    cbr = limit - offset;
        if (buffer.hasArray()) {
            ba = buffer.array();
            // The whole remaining range is hashed from the backing array, so position is moved to
            // limit at once. Buffer index 0 is array index arrayOffset.
            offset += buffer.arrayOffset();
            buffer.position(limit);
        } else {
            // Buffers without an accessible array, such as read-only ones, are copied here. The
            // relative get also advances position to limit.
            ba = new byte[cbr];
            offset = 0;
            buffer.get(ba, offset, cbr);
        }
        more(ba, offset, cbr);
    }
    public byte[] getValue () { return jniGetValue(this.handle); }
    
    public void reset () { jniReset(this.handle); }


    // define Java Native Interface
    private static native long jniNew(long hHash);
    private static native void jniMore(long hCtx, byte[] input, int offset, int length)
    throws IllegalStateException;
    private static native void jniMoreNIO(long hCtx, ByteBuffer buffer, int offset, int limit)
    throws IllegalStateException;
    private static native byte[] jniGetValue(long hCtx) throws IllegalStateException;
    private static native void jniReset(long hCtx) throws IllegalStateException;

}
