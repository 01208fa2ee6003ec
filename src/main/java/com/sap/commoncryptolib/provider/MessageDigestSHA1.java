/*
 * SHA-1 engine: the shared native hash base, fixed to CCLAlgParamHash.SHA1.
 */
package com.sap.commoncryptolib.provider;

/**
 * MessageDigest SHA-1.
 */
public final class MessageDigestSHA1 extends MessageDigest
{
  public MessageDigestSHA1()
  {
    super(CCLAlgParamHash.SHA1);
  }
}
