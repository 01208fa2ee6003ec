/*
 * ECDSA engine that streams input into a SHA-384 hash, then signs the digest.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA384withECDSA extends Signature
{
  public SignatureSHA384withECDSA()
  {
    super(
      CCLAlgParamSignature.ECDSA_SHA384,
      CCLAlgParamHash.SHA384);
  }
}
