/*
 * RSA engine without hashing: input is buffered, then signed whole.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureNONEwithRSA extends Signature
{
  public SignatureNONEwithRSA()
  {
    super(CCLAlgParamSignature.RSA_NONE);
  }
}
