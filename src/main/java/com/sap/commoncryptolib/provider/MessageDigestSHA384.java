/*
 * SHA-384 engine: the shared native hash base, fixed to CCLAlgParamHash.SHA384.
 */
package com.sap.commoncryptolib.provider;

/**
 * MessageDigest SHA-384.
 */
public final class MessageDigestSHA384 extends MessageDigest
{
  public MessageDigestSHA384()
  {
    super(CCLAlgParamHash.SHA384);
  }
}
