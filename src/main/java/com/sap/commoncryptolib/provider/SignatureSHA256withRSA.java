/*
 * RSA engine that streams input into a SHA-256 hash context.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA256withRSA extends Signature
{
  public SignatureSHA256withRSA()
  {
    super(
      CCLAlgParamSignature.RSA_SHA256,
      CCLAlgParamHash.SHA256);
  }
}
