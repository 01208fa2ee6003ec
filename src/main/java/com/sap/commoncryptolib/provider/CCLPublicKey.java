/*
 * Builds native public-key objects from Java public keys, encoded bytes, encoded EC keys with
 * key-pair parameters, an RSA modulus and exponent, and DH p, g and Y values, and returns wrappers
 * around the native handles. Provider keys are reused rather than re-imported. The encoded-input
 * paths check for a zero handle, while the key-spec paths rely on native exceptions, which are
 * rewrapped as InvalidKeySpecException.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.spec.DHPublicKeySpec;

final class CCLPublicKey extends CCLObject {
    
    public static CCLPublicKey create (PublicKey pk) throws InvalidKeyException {    	
        // The provider check comes first, but instanceof is false for null, so a null pk still
        // reaches the IllegalArgumentException below.
        if (pk instanceof PublicKeyGeneric)
        {
            return ((PublicKeyGeneric)pk).getCCLPublicKey ();
        }

        if (null == pk) {
            throw new IllegalArgumentException("Parameter should not be null");
        }
        
        byte[] encodedKey = pk.getEncoded();
        // The key's getEncoded result is passed as is, and a zero handle becomes
        // InvalidKeyException.
        long hPublicKey = jniNew(encodedKey);
        if (0 == hPublicKey) {
            throw new InvalidKeyException("failed to convert public key");
        }
        return new CCLPublicKey (hPublicKey);
    }
    
    public static CCLPublicKey create (byte[] encPublKey) throws InvalidKeyException {
        
        if (null == encPublKey) {
            throw new IllegalArgumentException("Parameter should not be null");
        }
        
        long hPublicKey = jniNew(encPublKey);
        if (0 == hPublicKey) {
            throw new InvalidKeyException("failed to decode public key");
        }
        return new CCLPublicKey (hPublicKey);
    }
    
    public static CCLPublicKey create (byte[] encPublKey, CCLAlgParamKeyPair algParamKeyPair) throws InvalidKeyException {
        
        if (null == encPublKey) {
            throw new IllegalArgumentException("Parameter should not be null");
        }
        
        if (null == algParamKeyPair) {
            throw new IllegalArgumentException("Parameter should not be null");

        }
        
        // The key bytes are imported together with the given parameter handle. A zero result
        // becomes InvalidKeyException.
        long hPublicKey = jniImportECKey (encPublKey, algParamKeyPair.handle);
        if (0 == hPublicKey) {
            throw new InvalidKeyException("failed to decode public key");
        }
        return new CCLPublicKey (hPublicKey);
    }
    
    public static CCLPublicKey create (RSAPublicKeySpec keySpec) throws InvalidKeySpecException {
        try {
            // Modulus and exponent are passed as big-endian two's-complement arrays, so a modulus
            // with its top bit set carries a leading zero byte.
            long hPublicKey = jniImportRSAKey (keySpec.getModulus ().toByteArray (),
                                               keySpec.getPublicExponent ().toByteArray ());
            return new CCLPublicKey (hPublicKey);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException (e);
        }
    }
    
    public static CCLPublicKey create (DHPublicKeySpec keySpec) throws InvalidKeySpecException {
        try {
            // A key-pair parameter built from the spec's p and g supplies the handle that Y is
            // imported against. The trailing 0 is passed as it stands.
            CCLAlgParamKeyPair algParamKeyPair = CCLAlgParamKeyPair.createDiffieHellmanAcceptorKeys(keySpec.getP(), keySpec.getG(), 0);
            long hPublicKey = jniImportDHKey(keySpec.getY().toByteArray(), algParamKeyPair.handle);
            return new CCLPublicKey (hPublicKey);
        } catch (InvalidKeyException e) {
            // Both the key failure and the parameter failure are rewrapped, so callers see only
            // InvalidKeySpecException.
            throw new InvalidKeySpecException (e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeySpecException (e);
        }
    }
    
    public CCLPublicKey(long nativeHandle) {
        super(nativeHandle);
    }
    
    
    // define Java Native Interface
    private static native long jniNew(byte[] publicKey) throws InvalidKeyException;
    private static native long jniImportECKey (byte[] pkey, long hAlgParam) throws InvalidKeyException;
    private static native long jniImportDHKey (byte[] pkey, long hAlgParam) throws InvalidKeyException;
    private static native long jniImportRSAKey (byte[] modulus, byte[] publicExponent) throws InvalidKeyException;
}
