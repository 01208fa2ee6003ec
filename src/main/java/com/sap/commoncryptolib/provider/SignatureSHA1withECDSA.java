/*
 * ECDSA engine that streams input into a SHA-1 hash context.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA1withECDSA extends Signature
{
  public SignatureSHA1withECDSA()
  {
    super(
      CCLAlgParamSignature.ECDSA_SHA1,
      CCLAlgParamHash.SHA1);
  }
}
