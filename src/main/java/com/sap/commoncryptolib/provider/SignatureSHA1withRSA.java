/*
 * RSA engine that streams input into a SHA-1 hash context.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA1withRSA extends Signature
{
  public SignatureSHA1withRSA()
  {
    super(
      CCLAlgParamSignature.RSA_SHA1,
      CCLAlgParamHash.SHA1);
  }
}
