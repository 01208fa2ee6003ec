/*
 * RSA engine that streams input into a SHA-224 hash context.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA224withRSA extends Signature
{
  public SignatureSHA224withRSA()
  {
    super(
      CCLAlgParamSignature.RSA_SHA224,
      CCLAlgParamHash.SHA224);
  }
}
