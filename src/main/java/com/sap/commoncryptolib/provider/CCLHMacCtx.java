/*
 * Builds a keyed hash context. create passes the hash parameter's handle and the raw key bytes to
 * native code, then wraps the result in this CCLHashCtx subclass, so all later operations come
 * from CCLHashCtx. A null parameter throws IllegalArgumentException, but a zero handle from native
 * code makes create return null, which callers must check.
 */
package com.sap.commoncryptolib.provider;

final class CCLHMacCtx extends CCLHashCtx {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLHMacCtx create(CCLAlgParamHash param, byte [] key)
    {
	if (null == param)
	    throw new IllegalArgumentException("Argument should not be null");
	long value = jniNew(param.handle, key);
	CCLHMacCtx result = null;
	if (0L != value)
	    result = new CCLHMacCtx(value);
	return result;
    }
    
    
    // *************************************************************
    // protected ctors
    // *************************************************************
    
    protected CCLHMacCtx(long value) {
	super(value);
    }
    
    
    // *************************************************************
    // private native methods
    // *************************************************************
    
    static native private long jniNew(long param, byte [] key);
    
}
