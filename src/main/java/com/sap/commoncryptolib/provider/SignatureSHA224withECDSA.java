/*
 * ECDSA engine that streams input into a SHA-224 hash, then signs the digest.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA224withECDSA extends Signature
{
  public SignatureSHA224withECDSA()
  {
    super(
      CCLAlgParamSignature.ECDSA_SHA224,
      CCLAlgParamHash.SHA224);
  }
}
