/*
 * Drives a native symmetric cipher context. create binds it to a CCLAlgParamCipher and a
 * direction, the setters load key, IV and AAD, more processes data piece by piece, and end writes
 * the last output. The parameter object is kept so that raw key bytes can be turned into a
 * CCLSecretKey for the same algorithm. The ByteBuffer form of more chooses native direct-buffer
 * processing, the buffers' backing arrays or temporary copies, and advances both buffer positions.
 */
package com.sap.commoncryptolib.provider;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

final class CCLCipherCtx extends CCLObject {

    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public CCLCipherCtx create(CCLAlgParamCipher param, boolean isEncrypt)
    {
	if (null == param)
	    throw new IllegalArgumentException("Argument should not be null");
	// isEncrypt fixes the direction when the native context is made, and nothing in this class
	// changes it later.
	long value = jniNew(param.handle, isEncrypt);
	return new CCLCipherCtx(value, param);
    }


    // *************************************************************
    // protected fields
    // *************************************************************
    
    protected CCLAlgParamCipher param;
	
    
    // *************************************************************
    // protected ctors
    // *************************************************************
    
    protected CCLCipherCtx(long value, CCLAlgParamCipher param) {
	super(value);
	this.param = param;
    }
    
    
    // *************************************************************
    // public instance methods
    // *************************************************************
    
    public int more(byte[] source, int sOffset, int sLength, byte[] target, int tOffset) throws IllegalStateException
    {
	// Passes the arrays and offsets straight to native code and returns the byte count jniMore
	// reports. No bounds are checked on the Java side.
	return jniMore(handle, source, sOffset, sLength, target, tOffset);
    }

    
    public int more(ByteBuffer source, ByteBuffer target) throws ShortBufferException
    {
        int sPos = source.position();
        int sLim = source.limit();
        int tPos = target.position();
        int tLim = target.limit();
        int count = 0;
        byte [] src, tgt;
        int sOffset;
        // When both buffers are direct, native code reads and writes them in place using the given
        // positions and limits. The whole source range counts as consumed, and the target advances
        // by the produced count.
        if (source.isDirect() && target.isDirect()) {
            count = CCLCipherCtx.jniMoreNIO(handle, source, sPos, sLim, target, tPos, tLim);
            source.position(sLim);
            target.position(tPos + count);
        } else {
            // Otherwise the data goes through byte arrays. len is the number of remaining source
            // bytes: a heap buffer with arrayOffset 4, position 2 and limit 10 gives len 8, read
            // from its array starting at index 6.
            int len = sLim - sPos;
            if (source.hasArray()) {
                src = source.array();
                // The source position moves to the limit before more runs, so if more throws, the
                // input is already marked as consumed.
                source.position(sLim);
                sOffset = sPos + source.arrayOffset();
            } else {
                // A direct or read-only source exposes no array, so its remaining bytes are copied
                // out, and get also advances its position to the limit.
                src = new byte[len];
                source.get(src, 0, len);
                sOffset = 0;
            }
            if (target.hasArray()) {
                // Output is written straight into the backing array at the target's position plus
                // arrayOffset. The position is then moved by hand, because writing the array does
                // not move it.
                count = more(src, sOffset, len, target.array(), tPos + target.arrayOffset());
                target.position(tPos + count);
            } else {
                // Without an array, output goes to a temporary array sized from the target's
                // position to its limit. put then copies the produced bytes and advances the
                // position.
                tgt = new byte[target.limit() - tPos];
                count = more(src, sOffset, len, tgt, 0);
                target.put(tgt, 0, count);
            }
        }
        return count;
    }
    
    public int end(byte [] target, int tOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
	return jniEnd(handle, target, tOffset);
    }

    
    public int getOutputSize(int inputLength)
    {
	// The one-argument form always passes forFinal true. Use the two-argument form to ask for the
	// non-final case.
	return jniGetOutputSize(handle, inputLength, true);
    }
    
    public int getOutputSize(int inputLength, boolean forFinal)
    {
	return jniGetOutputSize(handle, inputLength, forFinal);
    }

    
    public void setKey(CCLSecretKey key) throws InvalidKeyException
    {
	jniSetKey(handle, key.handle);
    }
    
    public void setKey(byte [] key) throws InvalidKeyException
    {
	// The raw bytes are wrapped by CCLSecretKey.create with the stored param, so the key is built
	// for the algorithm this context was created with.
	CCLSecretKey cclKey = CCLSecretKey.create(param, key);
	setKey(cclKey);
    }
    
    public void setIV(byte [] iv) throws IllegalStateException, InvalidAlgorithmParameterException
    {
	// The whole array is used, from offset 0 for iv.length bytes. A null iv throws
	// NullPointerException before native code is reached.
	jniSetIV(handle, iv, 0, iv.length);
    }
    
    public void setIV(byte [] iv, int offset, int length) throws InvalidAlgorithmParameterException
    {
	jniSetIV(handle, iv, offset, length);
    }
    
    public void setAAD(byte [] aad)
    {
	// Follows the same whole-array rule as setIV, so a null aad fails on aad.length.
	jniSetAAD(handle, aad, 0, aad.length);
    }
    
    public void setAAD(byte [] aad, int offset, int length)
    {
	jniSetAAD(handle, aad, offset, length);
    }
    
    
    // *************************************************************
    // private native methods
    // *************************************************************
    
    static native private long jniNew(long param, boolean isEncrypt);

    static native private void jniSetKey(long handle, long key) throws IllegalStateException, InvalidKeyException;
    
    static native private void jniSetIV(long handle, byte[] iv, int offset, int length) throws IllegalStateException, InvalidAlgorithmParameterException;

    static native private void jniSetAAD(long handle, byte[] aad, int offset, int length) throws IllegalStateException;

    static native private int jniMore(long handle, byte[] source, int sOffset, int sLength, byte[] target, int tOffset) throws IllegalStateException;
    
    static native private int jniMoreNIO(long handle, ByteBuffer source, int sPos, int sLim, ByteBuffer target, int tPos, int tLim) throws IllegalStateException, ShortBufferException;

    static native private int jniEnd(long handle, byte[] target, int tOffset) throws IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException;
    
    static native private int jniGetOutputSize(long handle, int inputLength, boolean forFinal) throws IllegalStateException;
    
}
