/*
 * Turns private keys from several sources into native private-key objects. Provider keys are
 * reused, other PrivateKey objects and encoded bytes go through jniNew, and password-wrapped blobs
 * are unwrapped. EC and RSA key specs are imported component by component. wrapKey goes the other
 * way and produces a password-protected blob from an existing handle. Failures surface as
 * InvalidKeyException or, for key-spec input, InvalidKeySpecException.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.RSAPrivateCrtKeySpec;

class CCLPrivateKey extends CCLObject {
    
    public static CCLPrivateKey create (PrivateKey pk) throws InvalidKeyException {
        
        // A provider key already carries a native object, so its wrapper is returned instead of
        // building a new one. A null pk fails the instanceof test and then throws
        // NullPointerException at getEncoded.
        if (pk instanceof PrivateKeyGeneric)
        {
            return ((PrivateKeyGeneric)pk).getCCLPrivateKey();
        }
        
        byte[] encodedKey = pk.getEncoded();
        // Keys with no encoding, null or zero-length, cannot be handed to native code.
        if (null == encodedKey || 0 == encodedKey.length) {
            throw new InvalidKeyException("it was not possible to encode the given PrivateKey");
        }
        
        long hPrivateKey = jniNew(encodedKey);
        // A zero handle after a successful encoding is reported as IllegalStateException, not
        // InvalidKeyException.
        if (0 == hPrivateKey) {
            throw new IllegalStateException();
        }
        return new CCLPrivateKey(hPrivateKey);
    }
    
    public static CCLPrivateKey create (byte[] pkcs8EncodedKey) throws InvalidKeyException {
        
        // Unlike the PrivateKey overload, a zero handle here becomes InvalidKeyException.
        long hPrivateKey = jniNew(pkcs8EncodedKey);
        if (0 == hPrivateKey) {
            throw new InvalidKeyException();
        }
        return new CCLPrivateKey(hPrivateKey);
    }
    
    public static CCLPrivateKey unwrapKey(byte[] wrappedKey, char[] password) throws InvalidKeyException, UnrecoverableKeyException, NoSuchAlgorithmException{
        // Native code may throw UnrecoverableKeyException or NoSuchAlgorithmException, and a zero
        // handle becomes InvalidKeyException.
        long hPrivateKey = jniUnwrapKey(wrappedKey, password);
        if (0 == hPrivateKey) {
            throw new InvalidKeyException();
        }
        return new CCLPrivateKey(hPrivateKey);
    }
    
    public byte[] wrapKey(char[] password, String algoKeyWrapper) throws InvalidKeyException{
        // algoKeyWrapper is passed unchanged as the native wrapper-algorithm argument.
        return jniWrapKey(this.handle, password, algoKeyWrapper);
    }
    
    public static CCLPrivateKey create ( ECPrivateKeySpec keySpec ) throws InvalidKeySpecException {
        try {
            // An InvalidKeyException from the BigInteger overload becomes the cause of an
            // InvalidKeySpecException, as the key-spec signature requires.
            return create(keySpec.getS(), keySpec.getParams());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException (e);
        }
    }
    
    public static CCLPrivateKey create ( BigInteger s,  ECParameterSpec params ) throws InvalidKeyException {
        try {
            // Only curves known to SupportedCurves can be imported. An unknown ECParameterSpec
            // raises InvalidParameterSpecException, which is turned into InvalidKeyException
            // below.
            CCLAlgParamKeyPair algparam = SupportedCurves.getSpec (params).getAlgParamKeyPair ();
            
            // toByteArray gives big-endian two's complement, so a scalar with its top bit set
            // gains a leading zero byte: 255 becomes 00 FF.
            long hPrivateKey = jniImportECKey (s.toByteArray (), algparam.handle);
            return new CCLPrivateKey (hPrivateKey);

        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeyException (e);
        }

    }
    
    public static CCLPrivateKey create (RSAPrivateCrtKeySpec keySpec) throws InvalidKeySpecException {
        try {
            // All eight CRT components are passed as two's-complement byte arrays, and native
            // InvalidKeyException is rewrapped below as InvalidKeySpecException.
            long hPrivateKey = jniImportRSAKey (keySpec.getModulus ().toByteArray (),
                                                keySpec.getPublicExponent ().toByteArray (),
                                                keySpec.getPrivateExponent ().toByteArray (),
                                                keySpec.getPrimeP ().toByteArray (),
                                                keySpec.getPrimeQ ().toByteArray (),
                                                keySpec.getPrimeExponentP ().toByteArray (),
                                                keySpec.getPrimeExponentQ ().toByteArray (),
                                                keySpec.getCrtCoefficient ().toByteArray ());
            return new CCLPrivateKey (hPrivateKey);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException (e);
        }
    }
    
    protected CCLPrivateKey(long nativeHandle) {
        super(nativeHandle);
    }
    
    
    // define Java Native Interface
    private static native long jniNew(byte[] pkcs8EncodedKey)
                  throws InvalidKeyException;
    
    private static native long jniUnwrapKey(byte[] wrappedKey, char[] password)
    throws UnrecoverableKeyException, NoSuchAlgorithmException;
    
    private static native byte[] jniWrapKey(long hPrivateKey, char[] password, String oidOfWrapperAlgo);
    
    private static native long jniImportECKey (byte[] s,  long hCurveParam)
    throws InvalidKeyException;
    
    private static native long jniImportRSAKey (byte[] modulus, byte[] pubExponent, byte[] exponent,
                                                byte[] primeP, byte[] primeQ, byte[] primeExponentP,
                                                byte[] primeExponentQ, byte[] CRTcoefficient)
    throws InvalidKeyException;
}
