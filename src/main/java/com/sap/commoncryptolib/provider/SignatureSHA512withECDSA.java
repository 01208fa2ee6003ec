/*
 * Signature engine that binds the superclass to ECDSA with SHA-512 hashing.
 */
package com.sap.commoncryptolib.provider;

final public class SignatureSHA512withECDSA extends Signature {

    public SignatureSHA512withECDSA() {
        super(CCLAlgParamSignature.ECDSA_SHA512, CCLAlgParamHash.SHA512);
    }

}
