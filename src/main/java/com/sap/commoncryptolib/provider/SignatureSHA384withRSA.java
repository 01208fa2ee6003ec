/*
 * RSA engine that streams input into a SHA-384 hash context.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA384withRSA extends Signature
{
  public SignatureSHA384withRSA()
  {
    super(
      CCLAlgParamSignature.RSA_SHA384,
      CCLAlgParamHash.SHA384);
  }
}
