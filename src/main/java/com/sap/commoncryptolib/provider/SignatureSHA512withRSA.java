/*
 * Signature engine that binds the superclass to RSA with SHA-512 hashing.
 */
package com.sap.commoncryptolib.provider;

final public class SignatureSHA512withRSA extends Signature {

    public SignatureSHA512withRSA() {
        super(CCLAlgParamSignature.RSA_SHA512, CCLAlgParamHash.SHA512);
    }

}
