/*
 * Holds a symmetric key as a native object made from cipher parameters and raw key material, typed
 * as a SecretKey. The Key accessors all return null, so the material is reachable only through the
 * native handle.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

final class CCLSecretKey extends CCLObject implements SecretKey {
    
    /**
     * Key extends Serializable, hence the fixed serial version identifier.
     */
    private static final long serialVersionUID = -2778988449771112776L;

    static public CCLSecretKey wrap (Key key) {
        // Only keys already of this class are accepted. Any other key, including another
        // SecretKey, yields null rather than a conversion.
        if (key instanceof CCLSecretKey) {
            return (CCLSecretKey)key;
        }
        return null;
    }
    
    static public CCLSecretKey create(CCLAlgParamCipher algParam, byte[] keyMaterial)
    throws InvalidKeyException {
        
        if (null == algParam) {
            throw new IllegalArgumentException("Parameter should not be null");
        }
        
        long hSecretKey = jniNew(algParam.handle, keyMaterial);
        return new CCLSecretKey(hSecretKey);
    }
	
	protected CCLSecretKey(long nativeHandle) {
		super(nativeHandle);
	}
		
    // define Java Native Interface
    private static native long jniNew(long hAlgParam, byte[] keyMaterial)
                    throws IllegalStateException, InvalidKeyException;
    
    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm () {
        return null;
    }
    
    /**
     * @see java.security.Key#getFormat()
     */
    @Override
    public String getFormat () {
        return null;
    }
    
    /**
     * @see java.security.Key#getEncoded()
     */
    @Override
    public byte[] getEncoded () {
        return null;
    }

}
