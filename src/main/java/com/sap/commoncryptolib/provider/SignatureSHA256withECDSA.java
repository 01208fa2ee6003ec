/*
 * ECDSA engine that streams input into a SHA-256 hash, then signs the digest.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA256withECDSA extends Signature
{
  public SignatureSHA256withECDSA()
  {
    super(
      CCLAlgParamSignature.ECDSA_SHA256,
      CCLAlgParamHash.SHA256);
  }
}
