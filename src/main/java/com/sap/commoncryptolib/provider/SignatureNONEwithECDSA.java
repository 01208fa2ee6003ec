/*
 * ECDSA engine without hashing: input is buffered, then signed whole.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureNONEwithECDSA extends Signature
{
  public SignatureNONEwithECDSA()
  {
    super(CCLAlgParamSignature.ECDSA_NONE);
  }
}
